package su.garrotec.desktop.lios

/** A received chat invite for a lapp, identified by `(chatId, appId)`. */
data class DesktopInvite(
    val chatId: String,
    val appId: String,
    val name: String,
    val icon: String,
    val posts: Int = 0,
    val known: Boolean = true,
    val sid: String = "",
)
