/*
 * Shows a Windows toast by piping title and text to a fixed PowerShell script on stdin and reports
 * success as exit code 0; a thrown exception gives false.
 */
package su.garrotec.lios.host

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.lios.hostadapter.HostNotifier

/**
 * Нативные Windows-toast'ы через WinRT из PowerShell. XML шаблона
 * скармливаем в `ToastNotificationManager`. Заголовок/текст экранируем
 * XML-экранированием (SecurityElement::Escape), чтобы спецсимволы не
 * ломали XML. Уходит через stdin (не argv).
 */
class WindowsToast(
    private val run: CommandRunner = CommandRunner.SYSTEM,
) : HostNotifier {
    override val via = "уведомления Windows (toast)"

    override fun notify(title: String, text: String): Boolean {
        // The newline is the separator the script splits on; the payload always contains one, so
        // the script always receives two parts.
        val payload = clip(title, 64) + "\n" + clip(text, 200)
        return runCatching {
            val (code, _) = run.run(
                listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", SCRIPT),
                payload.toByteArray(Charsets.UTF_8),
            )
            code == 0
        }.getOrDefault(false)
    }

    companion object {
        /**
         * The script splits stdin at the first newline into at most two parts, so any later
         * newlines stay in the body, escapes both parts, loads the WinRT types, builds a
         * ToastGeneric XML document and shows it through a notifier created with a fixed
         * application ID.
         */
        const val SCRIPT =
            "\$in = [Console]::In.ReadToEnd() -split \"`n\", 2; " +
            "\$t = [Security.SecurityElement]::Escape(\$in[0]); " +
            "\$b = [Security.SecurityElement]::Escape(\$in[1]); " +
            "[Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime] > \$null; " +
            "[Windows.Data.Xml.Dom.XmlDocument, Windows.Data.Xml.Dom.XmlDocument, ContentType = WindowsRuntime] > \$null; " +
            "\$x = New-Object Windows.Data.Xml.Dom.XmlDocument; " +
            "\$x.LoadXml(\"<toast><visual><binding template='ToastGeneric'>" +
            "<text>\$t</text><text>\$b</text></binding></visual></toast>\"); " +
            "[Windows.UI.Notifications.ToastNotificationManager]::" +
            "CreateToastNotifier('{1AC14E77-02E7-4E5D-B744-2EB1AE5198B7}" +
            "\\WindowsPowerShell\\v1.0\\powershell.exe')" +
            ".Show([Windows.UI.Notifications.ToastNotification]::new(\$x))"
    }
}
