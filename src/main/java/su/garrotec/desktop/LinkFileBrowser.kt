package su.garrotec.desktop

import java.io.File
import java.nio.file.Files
import java.util.Locale

/**
 * Filesystem rules for the Link file browser: listing, filtering,
 * selection validation and preset locations.
 */
object LinkFileBrowser {
    /** Upper bound for one multi-selection. */
    const val MAX_SELECTION = 100

    /**
     * Directories first, then case-insensitive names, followed by exact names.
     * Hidden entries are excluded unless [hidden] is set. Broken symlinks or
     * entries that fail to be read are skipped.
     */
    fun list(directory: File?, hidden: Boolean): List<BrowserEntry> {
        require(directory != null && directory.isDirectory) { "Папка не найдена" }
        // use closes the directory stream even if an entry or the sort throws.
        return Files.newDirectoryStream(directory.toPath()).use { stream ->
            stream.mapNotNull { path ->
                runCatching {
                    val file = path.toFile()
                    // Dot-prefixed names count as hidden on every platform, in addition to
                    // Files.isHidden.
                    if (!hidden && (file.name.startsWith('.') || Files.isHidden(path))) return@mapNotNull null
                    val dir = Files.isDirectory(path)
                    // Entries that are neither directories nor regular files are dropped,
                    // including broken symlinks. The checks follow links, so a link to a folder
                    // lists as a directory.
                    if (!dir && !Files.isRegularFile(path)) return@mapNotNull null
                    BrowserEntry(
                        file = file,
                        directory = dir,
                        size = if (dir) 0 else Files.size(path),
                        modified = Files.getLastModifiedTime(path).toMillis(),
                    )
                }.getOrNull()
            }.sortedWith(
                compareBy<BrowserEntry> { !it.directory }
                    .thenBy { it.file.name.lowercase(Locale.ROOT) }
                    .thenBy { it.file.name },
            )
        }
    }

    /** Keeps entries whose name contains the trimmed query; directories skip the kind check. */
    fun filter(entries: List<BrowserEntry>, query: String, kind: FileKind): List<BrowserEntry> =
        entries.filter { it.file.name.contains(query.trim(), ignoreCase = true) && (it.directory || kind.matches(it.file)) }

    /** Drops duplicate paths and rejects empty, oversized or unreadable selections. */
    fun validate(files: List<File>, multiple: Boolean): List<File> {
        // The first occurrence is kept, so "dir/./x" and "dir/x" count once.
        val selected = files.distinctBy { it.absoluteFile.normalize().path }
        require(selected.isNotEmpty()) { "Выберите файл" }
        // Single mode allows exactly one file, and multiple mode allows up to MAX_SELECTION.
        require(selected.size <= if (multiple) MAX_SELECTION else 1) { "Слишком много файлов" }
        selected.forEach {
            require(Files.isRegularFile(it.toPath()) && Files.isReadable(it.toPath())) { "Файл недоступен: ${it.name}" }
        }
        return selected
    }

    /** Home, existing standard folders and filesystem roots, without duplicate paths. */
    fun locations(home: File): List<Pair<String, File>> = buildList {
        // Home is added first, so a later entry with the same absolute path is removed in its
        // favor.
        add("Домашняя папка" to home)
        listOf("Desktop" to "Рабочий стол", "Downloads" to "Загрузки", "Documents" to "Документы", "Pictures" to "Изображения")
            .forEach { (path, label) -> File(home, path).takeIf(File::isDirectory)?.let { add(label to it) } }
        File.listRoots().orEmpty().forEach { add(it.path to it) }
    }.distinctBy { it.second.absolutePath }
}
