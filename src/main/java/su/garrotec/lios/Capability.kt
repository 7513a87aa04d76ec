/*
 * Lists the capabilities an app can declare, each with the string id used in manifests and
 * requests. byId is a linear lookup that returns null for an unknown id. Every constant here keeps
 * available at its default of true.
 */
package su.garrotec.lios

/** Возможность, которую приложение объявляет в манифесте и просит через `request`. */
enum class Capability(val id: String, val available: Boolean = true) {
    CLIPBOARD_READ("clipboard.read"),
    CLIPBOARD_WRITE("clipboard.write"),
    NOTIFICATION_SHOW("notification.show"),
    FILE_OPEN_SELECTED("file.open.selected"),
    FILE_SAVE_SELECTED("file.save.selected"),
    MEDIA_PLAY("media.play"),
    NETWORK_INTERNET("network.internet"),
    NETWORK_NONE("network.none"),
    NETWORK_SESSION("network.session"),
    BACKGROUND_RUN("background.run"),
    BACKGROUND_NETWORK("background.network"),
    BACKGROUND_NOTIFICATION("background.notification"),
    BACKGROUND_SYNC("background.sync"),
    SYNC_DATA("sync.data"),
    CHAT_SEND("chat.send"),
    CHAT_READ_CURRENT("chat.read.current"),
    ;

    companion object {
        /** null for an id no constant has. */
        fun byId(id: String): Capability? = entries.firstOrNull { it.id == id }
    }
}
