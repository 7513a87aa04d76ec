/*
 * Shows native AWT file dialogs without an owner frame to load or save whole files as byte arrays.
 * Each call blocks until the user closes the dialog, and cancelling yields null or false.
 */
package su.garrotec.lios.host

import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import su.garrotec.lios.hostadapter.HostFilePicker
import su.garrotec.lios.hostadapter.PickedFile

/** [HostFilePicker] через системное окно выбора файла AWT. */
class AwtFilePicker(override val via: String = "системное окно выбора (AWT)") : HostFilePicker {
    override fun open(title: String, mime: String): PickedFile? {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        d.isVisible = true
        val file = d.file ?: return null
        val f = File(d.directory, file)
        // Directories, missing paths and files over MAX_FILE (20 MiB, 20,971,520 bytes) return
        // null before anything is read into memory.
        if (!f.isFile || f.length() > MAX_FILE) return null
        return PickedFile(f.name, f.readBytes())
    }

    override fun save(title: String, suggestedName: String, bytes: ByteArray): Boolean {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE).apply { file = suggestedName }
        d.isVisible = true
        val file = d.file ?: return false
        val f = File(d.directory, file)
        return runCatching { f.writeBytes(bytes) }.isSuccess
    }

    companion object {
        const val MAX_FILE = 20L * 1024 * 1024
    }
}
