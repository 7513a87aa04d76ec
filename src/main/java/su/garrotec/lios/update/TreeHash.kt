package su.garrotec.lios.update

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import su.garrotec.lios.LappPackage

/** Хэш дерева файлов программы: путь через `/` → sha256, и один sha256 над всем списком. */
object TreeHash {

    /** Обычные файлы под [dir], по путям. Символьная ссылка — ошибка: её содержимое вне дерева. */
    fun files(dir: File): Map<String, String> {
        val base = dir.toPath()
        val out = sortedMapOf<String, String>()
        Files.walk(base).use { paths ->
            for (p in paths) {
                if (p == base) continue
                val rel = base.relativize(p).joinToString("/")
                if (Files.isSymbolicLink(p)) throw UpdateException("В папке программы ссылка: $rel")
                if (Files.isRegularFile(p)) out[rel] = LappPackage.hex(digest(p.toFile()))
            }
        }
        return out
    }

    /** sha256 над строками `путь\nхэш\n` в порядке путей. */
    fun of(files: Map<String, String>): String {
        val md = MessageDigest.getInstance("SHA-256")
        files.toSortedMap().forEach { (path, hash) -> md.update("$path\n$hash\n".toByteArray(Charsets.UTF_8)) }
        return LappPackage.hex(md.digest())
    }

    private fun digest(f: File): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { input ->
            val b = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(b)
                if (n < 0) break
                md.update(b, 0, n)
            }
        }
        return md.digest()
    }
}
