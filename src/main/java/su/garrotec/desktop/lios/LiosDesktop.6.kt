package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.awt.EventQueue
import java.io.File
import java.util.Base64
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject
import su.garrotec.lios.AuditKind
import su.garrotec.lios.CellFs
import su.garrotec.lios.FormFactor
import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage
import su.garrotec.lios.SessionCheckpoint
import su.garrotec.lios.SessionState
import su.garrotec.lios.SessionType
import su.garrotec.lios.background.BackgroundTask

object LiosDesktop {
    var root = File(System.getProperty("user.home"), ".garrotec/lios")
    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()
    private val sessionKv = HashMap<String, HashMap<String, String>>()
    private val sessionFiles = HashMap<String, HashMap<String, ByteArray>>()
    private val io: ExecutorService = run {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "lios-io").apply { isDaemon = true }
        }
    }

    internal fun dataWrite(session: DesktopSession, path: String, bytes: ByteArray) {
        if (CellFs.parse("data/$path")?.first != CellFs.Root.DATA) {
            session.note("Запись в data/ отклонена: неверный путь")
            return
        }
        val total = session.dataIndex.values.sum() - (session.dataIndex[path] ?: 0L) + bytes.size
        // The new total counts this path's old size once less. With entries a=300 and b=200 bytes,
        // rewriting a with 500 bytes gives 500 − 300 + 500 = 700, which passes a 1 KB quota (1024
        // bytes).
        if (total > session.manifest.storageKb * 1024L) {
            session.note("Запись data/$path сверх квоты отклонена")
            return
        }
        // The index changes at once, while the disk write runs later on the io thread.
        session.dataIndex[path] = bytes.size.toLong()
        val id = session.appId
        when (session.sessionType) {
            // One io thread runs writes and deletes in the order they are queued, so a later
            // delete for a path is never overtaken by an earlier write.
            SessionType.PERSISTENT -> io.execute {
                runCatching {
                    val dest = fileFor(id, path)
                    dest.parentFile.mkdirs()
                    // The path is packed into the sealed blob so that unpack can recover it from
                    // the file.
                    dest.writeBytes(vault.seal(pack(path, bytes)))
                }.onFailure {
                    System.err.println("LIOS: data/$path не записан: ${it.message}")
                }
            }
            SessionType.SESSION -> sessionFiles.getOrPut(id) { HashMap() }[path] = bytes
            SessionType.EPHEMERAL -> Unit
        }
    }

    internal fun dataDelete(session: DesktopSession, path: String) {
        if (CellFs.parse("data/$path")?.first != CellFs.Root.DATA) return
        session.dataIndex.remove(path)
        val id = session.appId
        when (session.sessionType) {
            SessionType.PERSISTENT -> io.execute { fileFor(id, path).delete() }
            SessionType.SESSION -> sessionFiles[id]?.remove(path)
            SessionType.EPHEMERAL -> Unit
        }
    }

    fun dataSize(appId: String): Long {
        var total = dataDir(appId).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        sessionFiles[appId]?.values?.forEach { total += it.size }
        sessionKv[appId]?.forEach { (k, v) -> total += k.length + v.length }
        return total
    }

    fun wipeData(appId: String) {
        sessionKv.remove(appId)
        sessionFiles.remove(appId)
        io.execute { dataDir(appId).deleteRecursively() }
        registryVersion++
    }

    // Формат: длина пути в 2 байтах (старший первым), путь в UTF-8, затем данные.
    fun pack(path: String, bytes: ByteArray): ByteArray {
        val p = path.toByteArray(Charsets.UTF_8)
        return byteArrayOf((p.size shr 8).toByte(), p.size.toByte()) + p + bytes
    }

    fun unpack(blob: ByteArray): Pair<String, ByteArray>? {
        if (blob.size < 2) return null
        // Masking with 0xFF undoes Byte sign extension. Bytes 0x01 0x02 give a length of 258.
        val len = ((blob[0].toInt() and 0xFF) shl 8) or (blob[1].toInt() and 0xFF)
        if (blob.size < 2 + len) return null
        val path = String(blob, 2, len, Charsets.UTF_8)
        // A blob whose path falls outside data/ is refused, as it is on write.
        if (CellFs.parse("data/$path")?.first != CellFs.Root.DATA) return null
        return path to blob.copyOfRange(2 + len, blob.size)
    }

    fun launch(
        app: DesktopApp,
        dispatch: (Runnable) -> Unit = { EventQueue.invokeLater(it) },
        restore: SessionCheckpoint? = null,
        background: BackgroundTask? = null,
        chat: DesktopChat? = null,
    ): DesktopSession? {
        // An app has at most one live session. Asking for a different chat rebinds that session,
        // unless its network is open, in which case the launch fails.
        sessions.firstOrNull { it.appId == app.manifest.id && it.state != DesktopSession.State.CLOSED }?.let { existing ->
            val target = chat ?: return existing
            if (existing.chat?.id == target.id) return existing
            if (existing.netOpen) return null
            DesktopChatNet.closing(existing)
            existing.chat = target
            return existing
        }
        if (launchBlock(app) != null) return null
        // There are three slots, 0 to 2, and the lowest free one is taken. The launch fails when
        // all three are live.
        val slot = (0 until 3)
            .firstOrNull { s -> sessions.none { it.slot == s && it.state != DesktopSession.State.CLOSED } }
            ?: return null
        val bytes = packageBytes(app.manifest.id) ?: return null
        val pkg = runCatching { LappPackage.read(bytes) }.getOrNull() ?: return null
        val backend = pkg.appFiles("desktop", FormFactor.DESKTOP)
        val session = DesktopSession(app, slot, backend)
        session.dispatch = dispatch
        session.chat = chat
        session.backgroundTask = background
        // The generation never drops below the stored high-water mark or the checkpoint's
        // generation.
        session.generation = maxOf(highWater(app.manifest.id), restore?.generation ?: 0L)
        session.moveTo(if (restore != null) SessionState.RECOVERING else SessionState.STARTING)
        if (restore != null) {
            // The elapsed time is clamped to between 0 and 7 days (604 800 000 ms). A clock set
            // back gives 0.
            session.restoredElapsed = (System.currentTimeMillis() - restore.createdAt).coerceIn(0L, 604_800_000L)
        }
        // Only closed sessions of this app can remain here, because a live one returned earlier.
        sessions.removeAll { it.appId == app.manifest.id }
        sessions.add(session)
        // Откат версии пакета ниже защитного минимума запрещён.
        try {
            LappPackage.checkSecurityVersion(pkg, securityHighWater(app.manifest.id))
        } catch (e: LappException) {
            audit(AuditKind.PACKAGE_REJECTED, app.manifest.id, "запуск: откат версии безопасности")
            // The failed session is still returned and listed, so its failure is shown.
            session.fail(e.message ?: "")
            return session
        }
        // The minimum is raised only after the check passes.
        raiseSecurity(app.manifest.id, pkg.manifest.securityVersion)
        // Триал: через 30 с сессия проверяется повторно.
        if (trialOf(app.manifest.id) != null) {
            val gid = app.manifest.id
            // The daemon timer does not keep the JVM alive. Closing goes through the session's
            // dispatcher.
            Timer("lios-trial-$gid", true).schedule(object : TimerTask() {
                override fun run() {
                    if (launchBlock(session.app) != null) session.dispatch(Runnable { close(session) })
                }
            }, 30_000L)
        }
        val files = loadFiles(app)
        session.dataIndex += files.mapValues { it.value.size.toLong() }
        session.kv.putAll(loadKv(app))
        // Synced values override locally loaded ones.
        if (syncsData(app)) syncedFor(app).forEach { session.kv[it.key] = it.value }
        val copy = DesktopCell(
            onMessage = { msg, size -> onCellMessage(session, msg, size) },
            onDead = { code, tail -> onCellExit(session, code, tail) },
            dispatch = dispatch,
        )
        val b64 = Base64.getEncoder()
        val boot = JSONObject().put("t", "load")
            .put("pkg", b64.encodeToString(bytes))
            .put("data", JSONObject().also { o ->
                files.forEach { (p, b) -> o.put(p, b64.encodeToString(b)) }
            })
            .put("storage", JSONObject(session.kv))
            .put("memoryMb", app.manifest.memoryMb)
            .put("storageLimit", app.manifest.storageKb * 1024)
            .put("platform", "desktop")
            .put("form", FormFactor.DESKTOP.id)
        if (restore != null) boot.put("state", b64.encodeToString(restore.state))
        session.cell = copy
        // start returns an error text, or null on success.
        copy.start(boot, app.manifest.memoryMb)?.let { session.fail(it) }
        return session
    }

    fun close(session: DesktopSession) {
        // This runs even for a session that is already closed.
        DetachedWindows.attach(session)
        if (session.state == DesktopSession.State.CLOSED) return
        DesktopChatNet.closing(session)
        session.cell?.stop()
        session.cell = null
        session.moveTo(SessionState.CLOSING)
        session.moveTo(SessionState.DESTROYED)
        session.stopSound()
        dropCheckpoint(session.appId)
    }

    private val sessionsDir get() = File(root, "sessions")
    private fun checkpointFile(appId: String) = File(sessionsDir, "$appId.bin")
    private fun highWater(appId: String): Long = registry().optJSONObject(appId)?.optLong("generation") ?: 0L
    private fun setHighWater(appId: String, generation: Long) {
        val reg = registry()
        // Nothing is written for an app with no registry entry.
        reg.optJSONObject(appId)?.put("generation", generation) ?: return
        root.mkdirs()
        File(root, "registry.json").writeText(reg.toString(2))
    }

}
