package su.garrotec.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.link.sync.SyncAppState
import su.garrotec.link.sync.SyncEngine
import su.garrotec.link.sync.SyncHub
import su.garrotec.link.sync.SyncStore
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors

/**
 * Межустройственная синхронизация (GarrotecLink): закреплённые чаты, черновики и
 * медиа. Держатель [SyncHub] в Compose-состоянии — медиа-список и закреплённые
 * перерисовываются реактивно.
 *
 * Фоновая работа с хабом идёт на однопоточном [io], поэтому записи в журнал
 * не пересекаются.
 * Каталог по умолчанию — `~/.garrotec/sync/`.
 */
object DeskSync {

    /** Каталог журнала и блобов; смена каталога сбрасывает хаб. */
    var root: File = System.getProperty("garrotec.sync.root")?.let(::File)
        ?: File(System.getProperty("user.home"), ".garrotec/sync")
        set(value) { field = value; hubInstance = null }

    /**
     * One daemon thread runs all hub work in order, so it needs no locks and does not keep the JVM
     * alive at exit.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "garrotec-sync").apply { isDaemon = true }
    }

    private var hubInstance: SyncHub? = null

    /** Для пересборки Compose-представлений при любом изменении sync. */
    var version by mutableStateOf(0); private set

    /** Статус синхронизации из хаба; пусто после отключения. */
    var status by mutableStateOf(""); private set

    var pinned by mutableStateOf<List<String>>(emptyList()); private set
    var media by mutableStateOf<List<SyncHub.MediaItem>>(emptyList()); private set
    /** Политика автоскачки медиа по видам. */
    var photoPolicy by mutableStateOf("all"); private set
    var videoPolicy by mutableStateOf("manual"); private set
    var documentPolicy by mutableStateOf("all"); private set
    /** Синхронизированные папки чатов: ключ — публичный ключ диалога. */
    var folderOf by mutableStateOf<Map<String, String>>(emptyMap()); private set

    val hub: SyncHub
        @Synchronized get() = hubInstance ?: SyncHub(SyncEngine(DeskDevices.id, VaultStore(root))).also { sync ->
            sync.onChanged = {
                refreshShared(sync)
                version++
                runCatching { LiosDesktop.applySynced(sync.appState()) }.onFailure {
                    println("GarrotecLink: данные приложений не применены — ${it.message}")
                }
            }
            // The instance is stored before the policy is applied, so a re-entrant read of [hub]
            // on this thread gets this hub instead of building another.
            hubInstance = sync
            runCatching {
                // The format is "photo,video,document"; for example, "all,manual" leaves the
                // documents policy at "all". A missing or unreadable file keeps the defaults.
                File(root, "media-policy.txt").readText().trim().split(',')
            }.getOrNull()?.let { parts ->
                if (parts.size >= 2) {
                    photoPolicy = parts[0]; videoPolicy = parts[1]; documentPolicy = parts.getOrNull(2) ?: "all"
                }
            }
            sync.setMediaPolicy(photoPolicy, videoPolicy, documentPolicy)
            // The first refresh runs on [io], so the getter does not wait on the store.
            io.execute { runCatching { refreshShared(sync) } }
        }

    private fun refreshShared(s: SyncHub) {
        media = s.media()
        pinned = s.pinnedChats()
        folderOf = foldersByChat(s.setting("chat_folders").orEmpty())
    }

    /** «pk → папка» по строкам с табуляцией: имя папки во втором поле, pk через запятую — в четвёртом. */
    internal fun foldersByChat(text: String): Map<String, String> = buildMap {
        text.lineSequence().forEach { line ->
            val parts = line.split('\t')
            if (parts.size >= 4) {
                // The folder name is cut to 24 chars and lines with fewer than 4 fields are
                // skipped. "x\tWork\t_\tpk1,pk2" maps pk1 and pk2 to "Work". If a pk appears in a
                // later line, that line's name wins.
                val name = parts[1].take(24)
                parts[3].split(',').filter(String::isNotBlank).forEach { put(it, name) }
            }
        }
    }

    /** Добавить файл в хранилище — с диска десктопа, в фоне; в [done] — текст ошибки или null при успехе. */
    fun mediaAdd(file: File, done: (String?) -> Unit) {
        io.execute {
            val result = runCatching {
                // The cap is 64 MiB. A missing file reports length 0, so readBytes then fails and
                // [done] gets the error text.
                if (file.length() > 64L * 1024 * 1024) "Файл больше 64 МБ" else {
                    // MIME lookup tries the probe first, then the extension, then octet-stream.
                    val mime = runCatching { Files.probeContentType(file.toPath()) }
                        .getOrNull().orEmpty().ifBlank { mimeByName(file.name) }
                        .ifBlank { "application/octet-stream" }
                    val kind = SyncHub.kindOf(mime)
                    hub.mediaAdd(kind, file.name, mime, file.readBytes())
                    media = hub.media()
                    null
                }
            }
            done(result.getOrElse { "Не удалось добавить: ${it.message}" })
        }
    }

    private fun mimeByName(name: String): String = when (name.substringAfterLast('.', "")
        .lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "gif" -> "image/gif"
        "webp" -> "image/webp"; "heic" -> "image/heic"; "mp4" -> "video/mp4"
        "mov" -> "video/quicktime"; "webm" -> "video/webm"; "mkv" -> "video/x-matroska"
        "txt" -> "text/plain"; "pdf" -> "application/pdf"
        "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        else -> ""
    }

    fun mediaRemove(id: String) {
        io.execute {
            runCatching { hub.mediaRemove(id); media = hub.media() }
                .onFailure { println("GarrotecLink: медиа не удалено — ${it.message}") }
        }
    }

    /** Скачать вложение (для превью) — в фоне; результат в [done], false при ошибке. */
    fun mediaFetch(id: String, done: (Boolean) -> Unit) {
        // [done] runs on the io thread, not the caller's.
        io.execute { done(runCatching { hub.mediaFetch(id) }.getOrDefault(false)) }
    }

    /** Байты вложения (для превью) — в фоне, null если их нет или при ошибке. */
    fun mediaBytes(id: String, done: (ByteArray?) -> Unit) {
        io.execute { done(runCatching { hub.mediaBytes(id) }.getOrNull()) }
    }

    /** Сохранить выбранную политику автоскачки и передать её хабу. */
    fun setMediaPolicy(photos: String, videos: String, documents: String = documentPolicy) {
        photoPolicy = photos; videoPolicy = videos; documentPolicy = documents
        io.execute {
            runCatching {
                root.mkdirs()
                // The file is written before the hub is told, so the choice is kept even if the
                // hub call fails.
                File(root, "media-policy.txt").writeText("$photos,$videos,$documents")
                hub.setMediaPolicy(photos, videos, documents)
            }
        }
    }

    /** Закрепить или открепить чат. */
    fun setPinned(pk: String, value: Boolean) {
        if (pk.isBlank()) return
        // For example, pinned [a, b] with setPinned(b, true) shows [b, a] at once. The hub's list
        // later replaces it.
        pinned = if (value) listOf(pk) + (pinned - pk) else pinned - pk // сразу, без ожидания io
        io.execute {
            runCatching { hub.setPinned(pk, value); pinned = hub.pinnedChats() }
                .onFailure { println("GarrotecLink: закреп — ${it.message}") }
        }
    }

    /** Открыть сессию по соединению [connection]; повторные вызовы с тем же [connection] — no-op. */
    fun connect(connection: Any, send: (JSONObject) -> Unit) {
        io.execute {
            // connectedTo is read and written only on [io]. It is compared by identity, not
            // equals, and set only once the hub has connected, so a failed connect can be retried.
            if (connectedTo === connection) return@execute
            runCatching { hub.connect(send) }
                .onSuccess { connectedTo = connection }
                .onFailure { println("GarrotecLink: сверка не началась — ${it.message}") }
        }
    }

    private var connectedTo: Any? = null

    fun disconnect() {
        io.execute {
            // Clearing connectedTo lets the same connection object connect again later.
            connectedTo = null
            runCatching { hub.disconnect() }
            status = ""
        }
    }

    /** Пришёл sync-кадр — передать хабу и обновить [status]. */
    fun onMessage(json: JSONObject) {
        io.execute {
            runCatching { hub.onMessage(json); status = hub.status }
                .onFailure { println("GarrotecLink: сообщение sync — ${it.message}") }
        }
    }

    /** Черновик чата синхронно; пустая строка при пустом [pk] или ошибке. */
    fun draft(pk: String): String =
        if (pk.isBlank()) "" else runCatching { hub.draft(pk) }.getOrDefault("")

    /** Передать хабу данные одного приложения — в фоне. */
    fun appStored(item: SyncAppState.Item) {
        io.execute {
            runCatching { hub.appStored(item) }
                .onFailure { println("GarrotecLink: данные ${item.appId} — ${it.message}") }
        }
    }

    /** Сохранить черновик чата. */
    fun setDraft(pk: String, text: String) {
        if (pk.isBlank()) return
        io.execute {
            runCatching { hub.setDraft(pk, text) }
                .onFailure { println("GarrotecLink: черновик — ${it.message}") }
        }
    }

    /** Журнал и блобы, зашифрованные ключом хранилища. */
    private class VaultStore(private val dir: File) : SyncStore {
        private val vault by lazy { DesktopVault(dir) }
        private val journalFile get() = File(dir, "journal.bin")
        private fun blobFile(hash: String) = File(File(dir, "blobs"), "$hash.bin")

        override fun load(): String? {
            // Returns null when there is no journal or when the vault cannot open it.
            val file = journalFile.takeIf(File::isFile) ?: return null
            return vault.open(file.readBytes())?.toString(Charsets.UTF_8)
        }

        override fun save(journal: String) {
            write(journalFile, vault.seal(journal.toByteArray()))
        }

        override fun blob(hash: String): ByteArray? {
            // Blobs over 128 MiB are treated as absent.
            val file = blobFile(hash).takeIf { it.isFile && it.length() <= 128L * 1024 * 1024 } ?: return null
            return vault.open(file.readBytes())
        }

        override fun putBlob(hash: String, bytes: ByteArray) {
            write(blobFile(hash), vault.seal(bytes))
        }

        /**
         * The ".bin" filter skips leftover "*.bin.tmp" files from an interrupted write.
         */
        override fun blobs(): List<String> =
            File(dir, "blobs").listFiles { f -> f.name.endsWith(".bin") }
                .orEmpty().map { it.name.removeSuffix(".bin") }

        override fun deleteBlob(hash: String) { blobFile(hash).delete() }

        private fun write(target: File, bytes: ByteArray) {
            target.parentFile.mkdirs()
            // The data is written to a temp file and then renamed, so readers never see a
            // half-written file.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeBytes(bytes)
            // renameTo can fail when the target exists, so the target is deleted and the rename
            // tried again.
            if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
        }
    }
}
