/*
 * Wraps a single expression string as a value with data-class equality.
 */
package su.garrotec.ui.botui

data class BotUiCalc(val expr: String)
