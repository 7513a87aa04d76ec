/*
 * Shows notifications as balloon messages on one tray icon, created on first use and kept in a
 * volatile field; returns false when headless, when the tray is unsupported, or when any step
 * throws.
 */
package su.garrotec.lios.host

import java.awt.GraphicsEnvironment
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import su.garrotec.lios.hostadapter.HostNotifier

/**
 * Уведомления через иконку в области уведомлений ([SystemTray]). Лениво
 * создаём одну [TrayIcon]; не поддержан/headless → `false`.
 */
class TrayNotifier : HostNotifier {
    override val via = "значок в области уведомлений (SystemTray)"

    @Volatile private var icon: TrayIcon? = null

    override fun notify(title: String, text: String): Boolean = runCatching {
        if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) return@runCatching false
        val tray = icon ?: synchronized(this) {
            // Double-checked creation under the lock; the field is set only after add succeeds, so
            // a failed add is retried on the next call.
            icon ?: TrayIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "Garrotec Link")
                .also { SystemTray.getSystemTray().add(it); icon = it }
        }
        tray.displayMessage(clip(title, 64), clip(text, 200), TrayIcon.MessageType.NONE)
        true
    }.getOrDefault(false)
}
