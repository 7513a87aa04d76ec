package su.garrotec.lios.host

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.lios.hostadapter.HostNotifier

/** Нативное уведомление libnotify. Заголовок и текст передаются в argv, без интерполяции. */
class NotifySend(private val run: CommandRunner = CommandRunner.SYSTEM) : HostNotifier {
    override val via = "notify-send (libnotify)"

    /**
     * Exit code 0 means shown. Anything thrown becomes false.
     */
    override fun notify(title: String, text: String): Boolean = try {
        // The "--" keeps a title starting with "-" from being read as an option.
        run.run(listOf("notify-send", "--app-name=Garrotec Link", "--", clip(title, 64), clip(text, 200)), null).first == 0
    } catch (_: Throwable) {
        false
    }
}
