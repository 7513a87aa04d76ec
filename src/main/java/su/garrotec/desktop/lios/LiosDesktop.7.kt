package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import su.garrotec.lios.AuditKind
import su.garrotec.lios.Capability
import su.garrotec.lios.CheckpointGuard
import su.garrotec.lios.Decision
import su.garrotec.lios.DenyReason
import su.garrotec.lios.PolicyEngine
import su.garrotec.lios.PolicyRequest
import su.garrotec.lios.SessionCheckpoint
import su.garrotec.lios.SessionState
import su.garrotec.lios.SessionType
import su.garrotec.lios.background.WakePolicy
import su.garrotec.lios.network.InternetBroker
import su.garrotec.lios.network.NetworkDenied
import su.garrotec.lios.network.NetworkPolicy

object LiosDesktop {

    val internet: InternetBroker = InternetBroker()

    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    /** Фоновые операции с файлами снимков. */
    private val io = Executors.newSingleThreadExecutor()

    private val netApps = ConcurrentHashMap.newKeySet<String>()

    private val memoryCheckpoints = ConcurrentHashMap<String, SessionCheckpoint>()

    /**
     * Сохранить снимок состояния сессии (`ctx.checkpoint`).
     * Снимок всегда хранится в памяти; у постоянных сессий он ещё запечатывается ключом
     * хранилища и фоном пишется на диск — на приложение хранится только последний снимок.
     */
    internal fun checkpoint(session: DesktopSession, state: ByteArray) {
        // снимки больше 64 КБ не сохраняются
        if (state.size > 65536) return
        // Oversized states return early, so they do not consume a generation.
        session.generation += 1
        val snap = SessionCheckpoint(
            sessionId = session.sessionId,
            appId = session.appId,
            publisher = session.publisher,
            generation = session.generation,
            timestampMs = System.currentTimeMillis(),
            reason = "",
            stateDigestHex = "",
            stateBytes = state,
        )
        // One checkpoint is kept per appId. A newer checkpoint from any session of the app
        // replaces it.
        memoryCheckpoints[session.appId] = snap

        if (session.sessionType == SessionType.PERSISTENT) {
            // отметка поколения ставится сразу, до фоновой записи на диск
            val generation = snap.generation
            // The high-water mark is raised synchronously, before the background write.
            // checkpointOf passes it to CheckpointGuard.reject, so a file from an older generation
            // still on disk is checked against the newest generation.
            setHighWater(session.appId, generation)
            // Sealing happens on the calling thread. The background task only receives finished
            // bytes and never reads the session.
            val sealed = vault.seal(snap.toJson().toByteArray(Charsets.UTF_8))
            val appId = session.appId
            io.execute { runCatching {
                sessionsDir.mkdirs()
                // запись через временный файл и переименование
                val tmp = File(sessionsDir, "$appId.bin.tmp")
                tmp.writeBytes(sealed)
                val file = checkpointFile(appId)
                // File.renameTo can fail when the target already exists, so the old file is
                // deleted and the rename is retried. If the retry fails, the error is swallowed
                // and the .tmp file stays.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            } }
        }
    }

    /** Удалить снимок приложения из памяти и (фоном) с диска. */
    private fun dropCheckpoint(appId: String) {
        memoryCheckpoints.remove(appId)
        // The single-thread executor runs deletes and writes in submission order, so this delete
        // cannot overtake a queued write for the same app.
        io.execute { runCatching { checkpointFile(appId).delete() } }
    }

    /** Снимок подходит этому приложению, этому издателю и не старше уже одобренного. */
    fun checkpointOf(app: DesktopApp): SessionCheckpoint? {
        // сначала снимок в памяти, иначе — запечатанный файл на диске
        val cp = memoryCheckpoints[app.manifest.id] ?: run {
            val file = checkpointFile(app.manifest.id)
            val memory = if (file.isFile) vault.open(file.readBytes())
                ?.let { SessionCheckpoint.fromJson(String(it, Charsets.UTF_8)) } else null
            memory
        } ?: return null
        val verdict = CheckpointGuard.reject(cp, app.manifest.id, app.publisher,
            highWater(app.manifest.id))
        if (verdict != null) {
            // A rejected checkpoint is also dropped from memory and disk, so it is not offered
            // again.
            audit(AuditKind.CHECKPOINT_REJECTED, app.manifest.id, verdict)
            dropCheckpoint(app.manifest.id)
            return null
        }
        return cp
    }

    /**
     * Установленные приложения, у которых есть снимок, но нет живой (запускаемой или
     * работающей) сессии. Снимки собираются из памяти и из файлов на диске.
     */
    fun interrupted(): List<Pair<DesktopApp, SessionCheckpoint>> {
        // CRASHED sessions do not count as live, so their apps are listed as interrupted.
        val live = sessions.filter { it.state == DesktopSession.State.STARTING
            || it.state == DesktopSession.State.RUNNING }.map { it.appId }.toSet()
        // Memory and disk ids are merged into a set, so each app appears once. Leftover ".bin.tmp"
        // files do not end in ".bin" and are skipped. A missing directory gives an empty list.
        val ids = (memoryCheckpoints.keys +
                (sessionsDir.listFiles { f -> f.name.endsWith(".bin") }
                    ?.map { it.name.removeSuffix(".bin") } ?: emptyList())).toSet()
        // Checkpoints of apps that are not installed are ignored here but not deleted.
        val installed = apps().filter { it.installed }.associateBy { it.manifest.id }
        return ids
            .filter { it !in live }
            .mapNotNull { id -> installed[id]?.let { app -> checkpointOf(app)?.let { app to it } } }
    }

    /**
     * Продолжить с последнего снимка: упавшие сессии приложения гасятся, новая
     * запускается из снимка.
     */
    fun recover(app: DesktopApp, dispatch: (Runnable) -> Unit = { it.run() }): DesktopSession? {
        // A blocked launch returns before the checkpoint is validated, so no crashed session is
        // torn down.
        if (launchBlock(app) != null) return null
        // Without a valid checkpoint, crashed sessions are left as they are.
        val cp = checkpointOf(app) ?: return null
        sessions.filter { it.appId == app.manifest.id && it.state == DesktopSession.State.CRASHED }
            .forEach { old ->
                old.cell?.stop()
                old.cell = null
                old.moveTo(SessionState.CLOSING)
                old.moveTo(SessionState.DESTROYED)
            }
        audit(AuditKind.RECOVERED, app.manifest.id, "поколение ${cp.generation}")
        return launch(app, dispatch, checkpoint = cp)
    }

    /**
     * Отказаться от прерванной сессии: снимок удаляется, упавшие сессии приложения закрываются.
     */
    fun discard(appId: String) {
        dropCheckpoint(appId)
        sessions
            .filter { it.appId == appId && it.state == DesktopSession.State.CRASHED }
            .forEach { close(it) }
        registryVersion++
    }

    // ── Жизненный цикл ────────────────────────────────────────────────────────

    fun closeAll() { sessions.toList().forEach { close(it) } }

    /**
     * Пригласить собеседника: открыть сетевую сессию, а если сеть ещё не открыта —
     * запросить разрешение на неё.
     */
    fun invitePeer(session: DesktopSession) {
        // на старте приглашение откладывается
        if (session.state == DesktopSession.State.STARTING) {
            session.pendingTogether = true
            return
        }
        // только из работающей сессии без ожидающего запроса
        if (session.state != DesktopSession.State.RUNNING || session.pending != null) return
        if (session.netOpen) DesktopChatNet.open(session)
        else onRequest(session, 0, Capability.NETWORK_SESSION.id, "")
    }

    // ── Периметр ──────────────────────────────────────────────────────────────

    /** Запрос из сессии, дошедший до хоста. */
    internal fun onRequest(session: DesktopSession, id: Int, cap: String, arg: String) {
        // The rate limit applies before everything else, background calls included.
        if (!session.requests.allow()) {
            deny(session, cap, DenyReason.RATE_LIMITED)
            return
        }
        // фоновые вызовы решаются по WakePolicy, без PolicyEngine
        val bg = session.backgroundTask
        if (bg != null) {
            val capability = Capability.byId(cap)
            if (capability == null) { deny(session, cap, DenyReason.UNKNOWN); return }
            val config = session.manifest.background
            val why = when {
                config == null -> "фон не объявлен"
                // The capability must also be declared in the manifest, even if the wake policy
                // would allow it.
                capability !in session.manifest.permissions -> "не объявлено в манифесте"
                else -> WakePolicy.request(config, session.app.granted, capability)
            }
            if (why != null) {
                session.deny(cap, why)
                // The audit keeps only the first 40 characters of the capability id.
                audit(AuditKind.DENY, session.appId, "${cap.take(40)}: в фоне — $why")
            } else {
                execute(session, capability, arg)
            }
            return
        }
        val request = PolicyRequest(
            appId = session.appId, publisher = session.publisher,
            sessionId = session.sessionId, manifestPermissions = session.manifest.permissions,
            capability = cap, chatBound = session.chat != null, ::alwaysGrants,
        )
        // сетевой запрос проверяется по списку хостов манифеста ещё до PolicyEngine
        if (cap == Capability.NETWORK_INTERNET.id &&
            session.manifest.permissions.contains(Capability.NETWORK_INTERNET)) {
            // Any parse failure counts as a blocked request. Only NetworkDenied supplies its own
            // reason.
            val parsed = runCatching { NetworkPolicy.parse(arg, session.manifest.networkHosts) }
            parsed.exceptionOrNull()?.let {
                val reason = (it as? NetworkDenied)?.reason ?: "запрос не разбирается"
                internet.gateway.accounting.denied(session.appId)
                netApps.add(session.appId)
                audit(AuditKind.NETWORK_BLOCKED, session.appId, reason)
                session.deny(cap, reason)
                return
            }
        }
        // сессионные допуски вместе с постоянными
        val decision = PolicyEngine.decide(
            request,
            session.grants + alwaysGrants(session.appId),
        )
        when (decision) {
            is Decision.Allow -> execute(session, decision.grant.capability, arg)
            Decision.Ask -> {
                // решение откладывается до ответа пользователя
                val capability = Capability.byId(cap)!!
                // While this is set, invitePeer sends no new requests.
                session.pending = DesktopSession.Pending(id, capability, arg)
            }
            is Decision.Deny -> deny(session, cap, decision.reason)
        }
    }

}
