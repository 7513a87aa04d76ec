package su.garrotec.desktop.lios

/** One post addressed to a lapp, with the relay it came through. */
internal data class DesktopPost(
    val from: String,
    val appId: String,
    val data: String,
    val relayId: String,
)
