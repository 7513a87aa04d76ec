package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import org.json.JSONObject
import su.garrotec.desktop.DeskSync
import su.garrotec.link.sync.SyncAppState
import su.garrotec.lios.Capability
import su.garrotec.lios.SessionType

object LiosDesktop {

    /** Запущенные сессии. */
    private val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    private val sessionKv = HashMap<String, HashMap<String, String>>()
    /** Файловое хранилище процесс-сессии — в памяти, живёт до его конца. */
    private val sessionFiles = HashMap<String, HashMap<String, ByteArray>>()

    /** Общий вход ввода/вывода: приложение не ждёт диск. */
    private val io: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "LiosDesktop-io").apply { isDaemon = true }
    }

    /** Хранилище ключ-значение приложения — по типу его сессии. */
    private fun loadKv(app: DesktopApp): Map<String, String> = when (app.sessionType) {
        SessionType.PERSISTENT -> {
            val file = File(dataDir(app.manifest.id), "kv.bin")
            (if (file.isFile) file else null)
                ?.let { vault.open(it.readBytes()) }
                ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                ?.let { json -> json.keySet().associateWith { json.optString(it) } }
                ?: emptyMap()
        }
        SessionType.SESSION -> sessionKv[app.manifest.id] ?: emptyMap()
        SessionType.EPHEMERAL -> emptyMap()   // ничего не держит
    }

    /** Файлы приложения — по типу его сессии. */
    private fun loadFiles(app: DesktopApp): Map<String, ByteArray> = when (app.sessionType) {
        SessionType.PERSISTENT -> File(dataDir(app.manifest.id), "files")
            .listFiles { f -> f.name.endsWith(".bin") }
            .orEmpty()
            .mapNotNull { f -> vault.open(f.readBytes())?.let { unpack(it) } }
            .toMap()
        // A copy, so edits to the result do not touch the shared per-process map.
        SessionType.SESSION -> HashMap(sessionFiles[app.manifest.id].orEmpty())
        SessionType.EPHEMERAL -> emptyMap()
    }

    internal fun stored(session: DesktopSession, key: String, value: String) {
        // Память — мгновенно: приложение читает своё же сейчашнее.
        synchronized(session.kv) { session.kv[key] = value }
        when (session.sessionType) {
            SessionType.PERSISTENT -> {
                // Своё хранилище уходит по синхре сразу, если приложению это разрешено.
                if (syncsData(session.app)) {
                    DeskSync.appStored(
                        SyncAppState.Item(
                            session.appId, session.publisher, key, value))
                }
                // Диск — не здесь, а в фоновом потоке: окну ждать нечего.
                // Снимок берётся под замком уже в потоке ввода/вывода.
                val appId = session.appId
                io.execute {
                    // The snapshot is taken when the task runs, not when it was queued, so each
                    // write saves the whole current map.
                    val snapshot = synchronized(session.kv) {
                        JSONObject(session.kv).toString().toByteArray()
                    }
                    runCatching {
                        val dir = dataDir(appId).apply { mkdirs() }
                        File(dir, "kv.bin").writeBytes(vault.seal(snapshot))
                    }.onFailure {
                        System.err.println("LIOS: хранилище $appId не записано: ${it.message}")
                    }
                }
            }
            // SESSION values are keyed by app id, so later sessions of the same app see them until
            // the process ends.
            SessionType.SESSION -> sessionKv.getOrPut(session.appId) { HashMap() }[key] = value
            SessionType.EPHEMERAL -> Unit
        }
    }

    // ------------------------------------------------------------------
    // Данные приложений — по синхре. Записи с другого устройства попадают
    // в хранилище мимо stored: иначе они ушли бы обратно по синхре.

    /** Приложение с разрешением SYNC_DATA и постоянным хранилищем. */
    private fun syncsData(app: DesktopApp): Boolean =
        Capability.SYNC_DATA in app.granted && app.sessionType == SessionType.PERSISTENT

    /** Сохранённые данные приложения по его id. */
    internal fun storedData(appId: String): Map<String, String> =
        apps().firstOrNull { it.manifest.id == appId }?.let { loadKv(it) } ?: emptyMap()

    /** Записи синхры, адресованные этому приложению. */
    private fun syncedFor(app: DesktopApp): List<SyncAppState.Item> =
        runCatching { DeskSync.hub.appState() }
            .getOrDefault(emptyList())
            .filter { it.appId == app.manifest.id && it.publisher == app.publisher }

    /**
     * Записи с другого устройства — в хранилище: и в живые сессии, и на диск.
     */
    fun applySynced(items: List<SyncAppState.Item>) {
        if (items.isEmpty()) return
        // Only apps that are installed or builtin, hold SYNC_DATA and have persistent storage take
        // synced data.
        apps().filter { syncsData(it) && (it.installed || it.builtin) }.forEach { app ->
            val mine = items.filter { it.appId == app.manifest.id && it.publisher == app.publisher }
            if (mine.isEmpty()) return@forEach
            // В память и на диск — только то, чего там ещё нет: иначе каждый
            // приход синхры переписывал бы хранилища всех приложений.
            val running = sessions
                .filter { it.appId == app.manifest.id && it.sessionType == SessionType.PERSISTENT }
            run {
                running.forEach { s ->
                    val changed = synchronized(s.kv) {
                        // The filter and the update run under one lock, so a concurrent stored
                        // call cannot slip in between. Only items whose value differs are applied.
                        mine.filter { s.kv[it.key] != it.value }
                            .onEach { s.kv[it.key] = it.value }
                    }
                    if (changed.isNotEmpty()) {
                        // Delivery runs outside the lock, through the session's own dispatch, with
                        // one "sync" event per changed key.
                        s.dispatch {
                            changed.forEach { s.deliver("sync", it.key, it.value) }
                        }
                    }
                }
            }
            io.execute {
                runCatching {
                    val kv = LinkedHashMap(loadKv(app))
                    // Live session values override what was on disk, so keys stored in memory but
                    // not yet written are kept.
                    running.forEach { s -> synchronized(s.kv) { kv.putAll(s.kv) } }
                    // Skips the write only when every incoming value already matches the file and
                    // no session is running. With a running session the file is always rewritten.
                    if (mine.all { kv[it.key] == it.value } && running.isEmpty()) return@execute
                    mine.forEach { kv[it.key] = it.value }
                    val dir = dataDir(app.manifest.id).apply { mkdirs() }
                    File(dir, "kv.bin").writeBytes(
                        vault.seal(JSONObject(kv).toString().toByteArray()))
                }.onFailure {
                    System.err.println("LIOS: данные ${app.manifest.id} с другого устройства не записаны: ${it.message}")
                }
            }
        }
    }

}
