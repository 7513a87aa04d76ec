/*
 * Opens a file or save dialog by running zenity or kdialog through the CommandRunner and reading
 * the chosen path from its stdout. Both open and save build a tool-specific argument list, run it,
 * pass the output to chosen, and only then check the exit code; any exception becomes null or
 * false.
 */
package su.garrotec.lios.host

import java.io.File
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.lios.hostadapter.HostFilePicker
import su.garrotec.lios.hostadapter.PickedFile

/**
 * Системный диалог файлов через оболочку рабочего стола — zenity или kdialog.
 *
 * Здесь только сам диалог: выбор пути, чтение/запись выбранного файла.
 *
 * @param tool имя инструмента: `zenity` или `kdialog`.
 */
class PortalFilePicker(
    private val tool: String,
    private val run: CommandRunner = INTERACTIVE,
) : HostFilePicker {
    override val via = "$tool (окно рабочего стола)"

    override fun open(title: String, mime: String): PickedFile? = runCatching {
        val cmd = if (tool == "zenity") {
            listOf("zenity", "--file-selection", "--title=" + clip(title, 80))
        } else {
            listOf("kdialog", "--title", clip(title, 80), "--getopenfilename")
        }
        val (code, out) = run.run(cmd, null)
        // An empty first line of stdout means cancel, and this returns null from open directly,
        // whatever the exit code.
        val file = chosen(out) ?: return null // отмена
        if (code == 0 && file.isFile && file.length() <= AwtFilePicker.MAX_FILE) {
            PickedFile(file.name, file.readBytes())
        } else null
    }.getOrNull()

    override fun save(title: String, suggestedName: String, bytes: ByteArray): Boolean =
        runCatching {
            // Slashes, colons, wildcards, quotes, angle brackets, pipes and control characters
            // become underscores, then the name is cut to 60 chars, so a/b:c.txt becomes
            // a_b_c.txt.
            val name = suggestedName.replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_").take(60)
            val cmd = if (tool == "zenity") {
                listOf("zenity", "--file-selection", "--save", "--confirm-overwrite",
                    "--title=" + clip(title, 80), "--filename=$name")
            } else {
                listOf("kdialog", "--title", clip(title, 80), "--getsavefilename", name)
            }
            val (code, out) = run.run(cmd, null)
            val file = chosen(out) ?: return@runCatching false
            // Bytes are written only when a path came back and the tool exited with 0.
            if (code == 0) {
                file.writeBytes(bytes)
                true
            } else false
        }.getOrDefault(false)

    /** Оба инструмента печатают выбранный путь первой строкой stdout; пусто — отмена. */
    private fun chosen(out: String): File? {
        val line = out.lineSequence().firstOrNull()?.trim().orEmpty()
        return line.takeIf { it.isNotEmpty() }?.let { File(it) }
    }
}
