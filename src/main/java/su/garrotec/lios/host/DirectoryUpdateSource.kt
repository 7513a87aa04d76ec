/*
 * Serves an update from a folder on disk: the manifest is always update.lsu, and archives are
 * streamed by file name.
 */
package su.garrotec.lios.host

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import su.garrotec.lios.update.UpdateException

/** Обновление из папки на диске. */
class DirectoryUpdateSource(private val dir: File) : UpdateSource {
    override val name = "папка ${dir.path}"
    override fun manifest(): ByteArray =
        File(dir, "update.lsu").takeIf { it.isFile }?.readBytes() ?: throw UpdateException("В папке нет update.lsu")
    override fun archive(file: String): InputStream {
        val f = File(dir, file)
        // Comparing canonical parents rejects names such as ../x or sub/x that resolve outside the
        // folder itself.
        if (f.canonicalFile.parentFile != dir.canonicalFile || !f.isFile)
            throw UpdateException("В папке нет $file")
        return FileInputStream(f)
    }
}
