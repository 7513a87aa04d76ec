/*
 * Holds one media's title, fingerprint and granted actions for display.
 */
package su.garrotec.desktop

internal data class BotGrantView(
    val media: String,
    val title: String,
    val fingerprint: String,
    val actions: Set<String>,
)
