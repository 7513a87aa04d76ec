package su.garrotec.link

import java.io.File
import java.nio.file.Files
import su.garrotec.link.identity.hex
import su.garrotec.link.identity.sha256

/** Паспорт полученной папки программы бота. */
object LinkBotBundle {
	/**
	 * SHA-256 (строчный hex) по отсортированным строкам `путь\0sha256 файла\n` всех файлов папки.
	 * "" — папки нет, она пуста или не читается, или в ней есть ссылка.
	 */
	fun fingerprintOf(dir: File): String = runCatching {
		if (!dir.isDirectory || Files.isSymbolicLink(dir.toPath())) return ""
		val lines = ArrayList<String>()
		for (file in dir.walkTopDown()) {
			if (Files.isSymbolicLink(file.toPath())) return ""
			if (!file.isFile) continue
			val path = file.relativeTo(dir).invariantSeparatorsPath
			lines += "$path\u0000${hex(sha256(file.readBytes()))}\n"
		}
		if (lines.isEmpty()) return ""
		hex(sha256(lines.sorted().joinToString("").toByteArray()))
	}.getOrDefault("")
}
