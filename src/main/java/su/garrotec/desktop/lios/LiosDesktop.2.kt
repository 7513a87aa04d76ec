package su.garrotec.desktop.lios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.AuditEvent
import su.garrotec.lios.AuditKind
import su.garrotec.lios.AuditLog
import su.garrotec.lios.Capability
import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage
import su.garrotec.lios.PublisherGuard
import su.garrotec.lios.RetiredApps
import su.garrotec.lios.SessionType
import su.garrotec.lios.background.BackgroundManager
import su.garrotec.lios.background.BackgroundTask
import su.garrotec.lios.update.AppPackageSlots

object LiosDesktop {
    private var root: File = File(System.getProperty("user.home"), ".garrotec/lios")
    val sessions = mutableStateListOf<DesktopSession>()
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Установка приложения с заранее определёнными разрешениями. */
    fun install(
        bytes: ByteArray,
        builtin: Boolean,
        granted: Set<Capability>,
        session: SessionType
    ) {
        val pkg = try {
            LappPackage.read(bytes)
        } catch (e: LappException) {
            // The package could not be parsed, so no app id exists to log.
            audit(AuditKind.PACKAGE_REJECTED, "", e.message ?: "")
            throw e
        }
        val fingerprint = pkg.publisherFingerprint

        // Отозванные пакеты не ставятся.
        DesktopStore.revocation(pkg.manifest.id, fingerprint, pkg.manifest.version)
            ?.let { rev ->
                audit(
                    AuditKind.PACKAGE_REJECTED, pkg.manifest.id, "отозвано Garrotec"
                )
                throw LappException(rev.message(pkg.manifest.name))
            }

        val reg = registry()
        val appId = pkg.manifest.id

        // Издатель с чужим id — отказ.
        PublisherGuard.conflict(appId, ownerOf(appId, reg), fingerprint)?.let {
            audit(
                AuditKind.PUBLISHER_CONFLICT, appId,
                "издатель $fingerprint вместо ${ownerOf(appId, reg)}"
            )
            throw LappException(it)
        }

        // Защита от отката версии безопасности.
        try {
            // The package is checked against the highest security version already stored for this
            // id. The audit detail reads the same value again.
            LappPackage.checkSecurityVersion(pkg, securityHighWater(appId))
        } catch (e: LappException) {
            audit(
                AuditKind.PACKAGE_REJECTED, appId,
                "откат: версия безопасности ${pkg.manifest.securityVersion} < ${securityHighWater(appId)}"
            )
            throw e
        }

        // Не встроенный пакет сначала готовит слот пробной версии.
        val trial = if (!builtin) {
            // Builtin packages get no trial slot and no copy in packagesDir.
            AppPackageSlots.prepare(packagesDir, appId, pkg)
        } else null

        if (!builtin) File(packagesDir, "$appId.lapp").writeBytes(bytes)

        // Разрешается только заявленное в манифесте и доступное здесь.
        val allowed = granted.filter {
            it in pkg.manifest.permissions && availableHere(it)
        }
        reg.put(
            appId,
            JSONObject()
                .put("session", session.id)
                .put("publisher", fingerprint)
                .put("granted", JSONArray(allowed.map { it.id }))
                .put("installedAt", System.currentTimeMillis())
                .apply {
                    if (trial != null) put("trial", trial.toJson())
                }
        )
        saveRegistry(reg)
        raiseSecurity(appId, pkg.manifest.securityVersion)
        registerBackground(appId)
        audit(
            AuditKind.INSTALL, appId,
            "издатель $fingerprint" +
                if (allowed.isEmpty()) "" else ", сразу: ${allowed.joinToString { it.id }}"
        )
    }

    // ── защита от отката ───────────────────────────────────────────────

    private val securityFile get() = File(root, "security.json")

    fun securityHighWater(id: String): Long = runCatching {
        JSONObject(securityFile.readText()).optLong(id, 0L)
    }.getOrDefault(0L)

    private fun raiseSecurity(appId: String, version: Long) {
        // The high-water mark only ever rises. A missing file or entry reads as 0, so the first
        // install always records its version.
        if (version <= securityHighWater(appId)) return
        val json = runCatching { JSONObject(securityFile.readText()) }.getOrDefault(JSONObject())
        json.put(appId, version)
        root.mkdirs()
        securityFile.writeText(json.toString(2))
    }

    /** Разрешение включается или выключается навсегда. */
    fun setGranted(appId: String, capability: Capability, granted: Boolean) {
        val reg = registry()
        // An unknown app id is a no-op and is not audited.
        val entry = reg.optJSONObject(appId) ?: return
        // A missing "granted" array counts as empty. The set keeps each id once.
        val set = (entry.optJSONArray("granted")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toMutableSet()
        } ?: mutableSetOf())
        if (granted) set.add(capability.id) else set.remove(capability.id)
        entry.put("granted", JSONArray(set.toList()))
        saveRegistry(reg)
        registerBackground(appId)
        audit(
            if (granted) AuditKind.GRANT else AuditKind.REVOKE,
            appId, "${capability.id}: всегда"
        )
    }

    fun uninstall(appId: String) {
        background.unregister(appId)
        // filter copies the matching sessions, so close may change the list during iteration.
        sessions.filter { it.appId == appId }.forEach { close(it) }
        File(packagesDir, "$appId.lapp").delete()
        AppPackageSlots.forget(packagesDir, appId)
        wipeData(appId)
        val reg = registry()
        reg.remove(appId)
        saveRegistry(reg)
        audit(AuditKind.UNINSTALL, appId, "вместе с данными")
    }

    /** Снятие приложений, которым пора на покой. */
    fun retireOld() {
        val reg = registry()
        for (appId in RetiredApps.IDS) {
            val file = File(packagesDir, "$appId.lapp").takeIf { it.isFile }
            // Ids with neither a registry entry nor a package file are skipped. Otherwise retire
            // gets null bytes when only the registry entry exists.
            if (!reg.has(appId) && file == null) continue
            if (RetiredApps.retire(appId, file?.readBytes())) uninstall(appId)
        }
    }

    // ── аудит ──────────────────────────────────────────────────────────

    private val auditFile get() = File(root, "audit.bin")
    private var auditInstance: AuditLog? = null
    private var auditRoot: File? = null

    private fun auditLog(): AuditLog {
        // The log is cached per root. The first call always loads, because auditRoot starts null.
        // If the file is missing, unreadable or fails to open, the log starts empty.
        if (auditRoot != root) {  // home сменился — файл другой
            auditRoot = root
            auditInstance = AuditLog().also { log ->
                runCatching {
                    auditFile.takeIf { it.isFile }?.let {
                        vault.open(it.readBytes())?.let { text ->
                            log.load(String(text, Charsets.UTF_8))
                        }
                    }
                }
            }
        }
        // This is non-null here, because the branch above has assigned it at least once.
        return auditInstance!!
    }

    /** Версия журнала — меняется при каждой записи. */
    var auditVersion by mutableStateOf(0)
        private set
    /** События журнала аудита. */
    fun auditEvents(): List<AuditEvent> = auditLog().events()

    internal fun audit(kind: AuditKind, appId: String, detail: String) {
        val log = auditLog()
        log.record(kind, appId, detail)
        val snapshot = log.toJson().toByteArray(Charsets.UTF_8)
        // The snapshot is taken on the calling thread, so later records cannot leak into this
        // write. The single-thread executor keeps writes in call order, so the newest snapshot
        // lands last. A failed write is dropped silently.
        io.execute {
            runCatching {
                root.mkdirs()
                auditFile.writeBytes(vault.seal(snapshot))
            }
        }
        // This bumps right after queueing, not after the disk write, so observers read the
        // in-memory events.
        auditVersion++
    }

    // ── убийство ячейки системой безопасности ──────────────────────────

    /**
     * Ячейка останавливается защитой: причина пишется в аудит,
     * сессия помнит почему.
     */
    internal fun killCell(session: DesktopSession, reason: String) {
        // A closed session is left alone and gets no audit entry. Otherwise the reason is audited
        // before the cell stops.
        if (session.state == DesktopSession.State.CLOSED) return
        audit(AuditKind.CELL_KILLED, session.appId, reason)
        session.cell?.stop()
        session.cell = null
        session.fail(
            "Ячейка остановлена защитой: $reason"
        )
    }

    // ── фоновые задачи ─────────────────────────────────────────────────

    val background: BackgroundManager = BackgroundManager { task ->
        val app = apps().find { it.manifest.id == task.appId } ?: return@BackgroundManager null
        when (task.type) {
            BackgroundTask.Type.HEADLESS ->
                HeadlessRun(task.appId, task.manifest.service, app.manifest.entry,
                    wall, task.manifest.maxDurationMs)
            BackgroundTask.Type.APPLET -> {
                // Апплеты здесь не запускаются.
                null
            }
        }
    }

    var backgroundVersion by mutableStateOf(0)
        private set

    /** Фоновые задачи приложения перерегистрируются по манифесту и разрешениям. */
    fun registerBackground(appId: String) {
        // Only installed apps keep registrations. Any other id is unregistered.
        val app = apps().firstOrNull { it.manifest.id == appId && it.installed }
        if (app == null) background.unregister(appId)
        else background.register(appId, app.manifest.background, app.granted)
        backgroundVersion++
    }

    /** Все установленные приложения регистрируются заново. */
    fun registerAllBackground() {
        apps().filter { it.installed }.forEach { registerBackground(it.manifest.id) }
    }

    /** Запуск фоновой задачи приложения по триггеру. */
    fun triggerBackground(
        appId: String,
        trigger: su.garrotec.lios.background.Trigger,
        payload: String = ""
    ): su.garrotec.lios.background.BackgroundTask {
        val task = background.trigger(appId, trigger, payload)
        // Only denied triggers are audited. backgroundVersion bumps on every trigger.
        if (task.reason == su.garrotec.lios.background.FinishReason.DENIED) {
            audit(
                AuditKind.BACKGROUND, appId, "${trigger.id}: ${task.detail}"
            )
        }
        backgroundVersion++
        return task
    }
}
