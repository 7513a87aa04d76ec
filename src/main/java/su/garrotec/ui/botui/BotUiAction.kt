/*
 * Holds one action's payload and label; every other field defaults to empty, false or
 * BotUiEffects.NONE.
 */
package su.garrotec.ui.botui

data class BotUiAction(
    val payload: String,
    val label: String,
    val dismiss: String = "",
    val local: Boolean = false,
    val effects: BotUiEffects = BotUiEffects.NONE,
    val sound: String = "",
    val state: Map<String, Any?> = emptyMap(),
    val scope: Map<String, Any?> = emptyMap()
)
