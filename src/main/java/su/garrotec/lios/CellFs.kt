package su.garrotec.lios

import java.security.SecureRandom

/**
 * The file system of one cell, held in memory:
 * `app/` — the package's assets, read-only; `data/` — the app's files, kept by the parent
 * (changes go to [listener] with paths relative to `data/`); `temp/` — scratch for this run;
 * `shared/` — files the person handed over, read-only.
 *
 * `data/` files and the KV storage ([kvBytes]) share [storageLimitBytes]; all writable content
 * stays within [memoryLimitBytes]; `data/`, `temp/` and `shared/` hold at most [maxFiles] files.
 */
class CellFs(
    assets: Map<String, ByteArray>,
    data: Map<String, ByteArray>,
    private val storageLimitBytes: Int,
    private val memoryLimitBytes: Long,
    private val listener: Listener,
    private val kvBytes: () -> Long,
    private val maxFiles: Int,
) {
    interface Listener {
        fun dataWritten(path: String, bytes: ByteArray)

        fun dataDeleted(path: String)
    }

    enum class Root(val prefix: String, val writable: Boolean) {
        APP("app", false),
        DATA("data", true),
        TEMP("temp", true),
        SHARED("shared", false),
    }

    private val roots: Map<Root, MutableMap<String, ByteArray>> =
        Root.entries.associateWith { LinkedHashMap<String, ByteArray>() }

    init {
        assets.forEach { (k, v) -> if (parse("app/$k") != null) roots.getValue(Root.APP)[k] = v }
        data.forEach { (k, v) -> if (parse("data/$k") != null) roots.getValue(Root.DATA)[k] = v }
    }

    val dataBytes: Long get() = bytesOf(Root.DATA)
    val tempBytes: Long get() = bytesOf(Root.TEMP)
    val sharedCount: Int get() = roots.getValue(Root.SHARED).size
    val fileCount: Int get() = roots.filterKeys { it != Root.APP }.values.sumOf { it.size }

    private fun bytesOf(root: Root): Long = roots.getValue(root).values.sumOf { it.size.toLong() }

    fun read(path: String): ByteArray? {
        val (root, rest) = parse(path) ?: return null
        return roots.getValue(root)[rest]
    }

    /** 0 when written; -1 for a bad or read-only path, -2 over a quota. */
    fun write(path: String, bytes: ByteArray): Long {
        val (root, rest) = parse(path) ?: return -1
        if (!root.writable) return -1
        val files = roots.getValue(root)
        val old = files[rest]?.size?.toLong()
        if (old == null && fileCount >= maxFiles) return -2
        val grow = bytes.size - (old ?: 0L)
        if (root == Root.DATA && dataBytes + grow + kvBytes() > storageLimitBytes) return -2
        if (dataBytes + tempBytes + bytesOf(Root.SHARED) + grow > memoryLimitBytes) return -2
        val copy = bytes.copyOf()
        files[rest] = copy
        if (root == Root.DATA) listener.dataWritten(rest, copy)
        return 0
    }

    /** 0 when deleted; -1 for a bad, read-only or missing path. */
    fun delete(path: String): Long {
        val (root, rest) = parse(path) ?: return -1
        if (!root.writable || roots.getValue(root).remove(rest) == null) return -1
        if (root == Root.DATA) listener.dataDeleted(rest)
        return 0
    }

    /** Files under [dir] (a root such as `data` or a folder in it), relative to it; null for a bad path. */
    fun list(dir: String): List<String>? {
        val clean = dir.removeSuffix("/")
        val (root, rest) = Root.entries.firstOrNull { it.prefix == clean }?.let { it to "" } ?: parse(clean) ?: return null
        val prefix = if (rest.isEmpty()) "" else "$rest/"
        return roots.getValue(root).keys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.sorted()
    }

    /** Puts a file the person chose into `shared/`; the path for the app, or null when it does not fit. */
    fun share(name: String, bytes: ByteArray): String? {
        val clean = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trimStart('.').take(120).ifEmpty { "file" }
        if (fileCount >= maxFiles) return null
        if (dataBytes + tempBytes + bytesOf(Root.SHARED) + bytes.size > memoryLimitBytes) return null
        val token = LappPackage.hex(ByteArray(6).also(random::nextBytes))
        roots.getValue(Root.SHARED)["$token/$clean"] = bytes.copyOf()
        return "shared/$token/$clean"
    }

    companion object {
        private val random = SecureRandom()

        /**
         * Splits a cell path into its root and the rest. null for an empty, absolute or
         * backslashed path, `.`/`..`/empty parts, control characters, over 255 chars, or an
         * unknown root.
         */
        fun parse(path: String): Pair<Root, String>? {
            if (!safeRelative(path)) return null
            val parts = path.split('/')
            if (parts.size < 2) return null
            val root = Root.entries.firstOrNull { it.prefix == parts[0] } ?: return null
            return root to parts.drop(1).joinToString("/")
        }

        /** A relative `/`-separated path of at most 255 chars, without `.`, `..`, empty parts or control chars. */
        internal fun safeRelative(path: String): Boolean =
            path.isNotEmpty() && path.length <= 255 && '\\' !in path && path.none { it < ' ' || it == '\u007f' } &&
                path.split('/').none { it.isEmpty() || it == "." || it == ".." }
    }
}
