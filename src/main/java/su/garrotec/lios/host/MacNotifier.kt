/*
 * Shows a macOS notification by running osascript with a run handler that reads the title and text
 * from argv, never from script source. They pass through clip with 64 and 200. The result is true
 * only on exit code 0, and any throwable gives false.
 */
package su.garrotec.lios.host

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.lios.hostadapter.HostNotifier

class MacNotifier(private val run: CommandRunner = CommandRunner.SYSTEM) : HostNotifier {
    override val via = "Центр уведомлений macOS (osascript)"

    override fun notify(title: String, text: String): Boolean = try {
        run.run(
            listOf(
                "/usr/bin/osascript", "-e", "on run argv",
                "-e", "display notification (item 2 of argv) with title (item 1 of argv)",
                "-e", "end run",
                clip(title, 64), clip(text, 200),
            ),
            null,
        ).first == 0
    } catch (_: Throwable) { false }
}
