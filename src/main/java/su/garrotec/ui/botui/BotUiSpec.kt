package su.garrotec.ui.botui

/** The declarative spec: id, theme, enter, body tree, initial state and forced names. */
data class BotUiSpec(
    val id: String,
    val theme: BotUiTheme,
    val enter: String,
    val body: List<BotUiNode>,
    val state: Map<String, Any?> = emptyMap(),
    val force: Set<String> = emptySet(),
)
