/*
 * Reads and writes plain text through wl-paste and wl-copy; both sides cap text at 20000
 * characters and treat a nonzero exit code as failure.
 */
package su.garrotec.lios.host

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.lios.hostadapter.HostClipboard

/**
 * Wayland-буфер через внешние утилиты `wl-clipboard`. Текст через
 * stdin/stdout — без argv и без файлов на диске.
 */
class WaylandClipboard(
    private val run: CommandRunner = CommandRunner.SYSTEM,
) : HostClipboard {
    override val via = "wl-clipboard (Wayland)"

    override fun read(): String? = runCatching {
        // --no-newline keeps wl-paste from appending a trailing newline to the returned text.
        val (code, out) = run.run(listOf("wl-paste", "--no-newline", "--type", "text/plain"), null)
        if (code == 0) out.take(20000) else null
    }.getOrNull()

    override fun write(text: String): Boolean = runCatching {
        val (code, _) = run.run(
            listOf("wl-copy", "--type", "text/plain"),
            text.take(20000).toByteArray(Charsets.UTF_8),
        )
        code == 0
    }.getOrDefault(false)
}
