/*
 * Runs desktop apps shipped as .lapp packages, both the built-in ones and the installed ones. It
 * keeps a catalog that merges the built-in resources with the files under root/packages. Install
 * state, grants, trial records and checkpoint generations live in the JSON registry under root.
 * The app sessions run in cells, and there are at most MAX_CELLS of them. A cell's capability
 * requests pass through PolicyEngine, or through WakePolicy for background work, before execute
 * serves them through the host adapter. Per-app storage and files are kept in memory, on disk
 * sealed by the vault, or not at all, depending on the session type. Disk writes are queued on one
 * io thread, and the Compose version counters are bumped so that UI readers refresh.
 */
package su.garrotec.desktop.lios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Base64
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.desktop.DeskDevices
import su.garrotec.desktop.DeskSync
import su.garrotec.link.sync.SyncAppState
import su.garrotec.lios.AuditEvent
import su.garrotec.lios.AuditKind
import su.garrotec.lios.AuditLog
import su.garrotec.lios.Capability
import su.garrotec.lios.CapabilityGrant
import su.garrotec.lios.CellFs
import su.garrotec.lios.CheckpointGuard
import su.garrotec.lios.Decision
import su.garrotec.lios.DenyReason
import su.garrotec.lios.FormFactor
import su.garrotec.lios.GrantScope
import su.garrotec.lios.LappException
import su.garrotec.lios.LappPackage
import su.garrotec.lios.PolicyEngine
import su.garrotec.lios.PolicyRequest
import su.garrotec.lios.PublisherGuard
import su.garrotec.lios.RetiredApps
import su.garrotec.lios.SessionCheckpoint
import su.garrotec.lios.SessionState
import su.garrotec.lios.SessionType
import su.garrotec.lios.background.BackgroundManager
import su.garrotec.lios.background.BackgroundTask
import su.garrotec.lios.background.FinishReason
import su.garrotec.lios.background.Trigger
import su.garrotec.lios.background.WakePolicy
import su.garrotec.lios.diagnostics.CrashReport
import su.garrotec.lios.host.DesktopInstallation
import su.garrotec.lios.host.HostAdapters
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.hostadapter.PickedFile
import su.garrotec.lios.network.InternetBroker
import su.garrotec.lios.network.NetworkDenied
import su.garrotec.lios.network.NetworkPolicy
import su.garrotec.lios.recovery.SafeMode
import su.garrotec.lios.update.AppPackageSlots
import su.garrotec.lios.update.AppSlots
import su.garrotec.lios.update.AppTrial
import su.garrotec.lios.update.TrialVerdict

/**
 * LiOS на ПК: приложения — .lapp-пакеты (встроенные и установленные).
 * Хранилище — ~/.garrotec/lios.
 */
object LiosDesktop {

    /**
     * Upper bound on sessions that are not closed; launch takes the lowest free slot from 0 to 2
     * and returns null when all three are taken.
     */
    const val MAX_CELLS = 3

    /** Смена корня сбрасывает хранилище и чекпоинты в памяти. */
    var root = File(System.getProperty("user.home"), ".garrotec/lios")
        set(value) {
            field = value
            // Dropping the cache makes the vault getter build a new DesktopVault under the new
            // root on its next access; the audit log notices the root change on its own through
            // auditRoot.
            vaultInstance = null
            // Checkpoints held in memory belong to the old root's sessions directory and registry
            // generations, so they must not be offered for recovery under the new one.
            memoryCheckpoints.clear()
        }

    /**
     * Lazily filled cache behind vault; it is null until first access and again after root
     * changes.
     */
    private var vaultInstance: DesktopVault? = null

    /** Хранилище под [root], создаётся при первом обращении. */
    val vault: DesktopVault
        get() = vaultInstance ?: DesktopVault(root).also { vaultInstance = it }

    /** Адаптер хоста этой системы; хранилище он получает через [vault]. */
    var host: HostAdapter = HostAdapters.forThisSystem { vault }

    /**
     * The capabilities this desktop host can serve. install keeps a requested grant only when it
     * is declared in the manifest and is both in this set and marked available.
     */
    val ON_DESKTOP: Set<Capability> = setOf(
        Capability.CLIPBOARD_READ,
        Capability.CLIPBOARD_WRITE,
        Capability.NOTIFICATION_SHOW,
        Capability.FILE_OPEN_SELECTED,
        Capability.FILE_SAVE_SELECTED,
        Capability.MEDIA_PLAY,
        Capability.NETWORK_INTERNET,
        Capability.NETWORK_NONE,
        Capability.BACKGROUND_RUN,
        Capability.BACKGROUND_NETWORK,
        Capability.BACKGROUND_NOTIFICATION,
        Capability.BACKGROUND_SYNC,
        Capability.SYNC_DATA,
        Capability.CHAT_SEND,
        Capability.CHAT_READ_CURRENT,
        Capability.NETWORK_SESSION,
    )

    /**
     * Carries network requests from cells; its gateway accounting feeds the traffic section of
     * publishRuntime.
     */
    val internet = InternetBroker()

    /**
     * Two daemon threads run the network gateway tasks handed over by runOnGateway, so a slow
     * request blocks neither the EDT nor the io thread and does not keep the JVM alive.
     */
    private val gatewayPool: ExecutorService = Executors.newFixedThreadPool(2) { r ->
        Thread(r, "lios-gateway").apply { isDaemon = true }
    }

    /**
     * Compose-observable list of sessions. launch removes earlier entries of the same app before
     * adding, so there is at most one entry per appId, and a closed session stays listed until its
     * app is launched again.
     */
    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    /**
     * Storage for SESSION-type apps, keyed by appId; it outlives a closed session but not the
     * process, and wipeData clears it.
     */
    private val sessionKv = HashMap<String, HashMap<String, String>>()
    /**
     * File contents for SESSION-type apps, keyed by appId and then by data path; loadFiles hands
     * out a copy of it.
     */
    private val sessionFiles = HashMap<String, HashMap<String, ByteArray>>()

    /**
     * A single daemon thread runs every disk write (audit, storage, data files, checkpoints, crash
     * reports, runtime snapshot), so writes to the same file land in the order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lios-desktop-data").apply { isDaemon = true }
    }

    /**
     * Audit log loaded for auditRoot; it is rebuilt whenever root no longer matches.
     */
    private var auditInstance: AuditLog? = null
    private var auditRoot: File? = null
    /**
     * Incremented after every audit record so that Compose screens reading the journal recompose.
     */
    var auditVersion by mutableStateOf(0)
        private set

    val background: BackgroundManager = BackgroundManager()
    /**
     * Incremented after background registrations, triggers and ticks that changed something.
     */
    var backgroundVersion by mutableStateOf(0)
        private set
    /**
     * Set on the first startBackgroundLoop call and used as a guard so that only one scheduler is
     * ever created.
     */
    private var backgroundLoop: ScheduledFuture<*>? = null

    /**
     * Cached installation, checked against both roots by the installation getter.
     */
    private var installationInstance: DesktopInstallation? = null

    /**
     * Incremented after crash reports, safe-mode changes and repairs.
     */
    var diagnosticsVersion by mutableStateOf(0)
        private set

    /**
     * Apps that used or were denied the network. publishRuntime merges this set with live cells so
     * that traffic stays reported after a session closes.
     */
    private val netApps: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Latest checkpoint per appId for every session type; checkpoint and dropCheckpoint keep it in
     * step with the sealed files on disk.
     */
    private val memoryCheckpoints = ConcurrentHashMap<String, SessionCheckpoint>()

    /**
     * Both conditions must hold: the capability is available in general, and this host lists it in
     * ON_DESKTOP.
     */
    fun availableHere(c: Capability): Boolean = c.available && c in ON_DESKTOP

    private fun registryFile() = File(root, "registry.json")
    /**
     * The getter creates the directory on each access, so callers can write into it straight away.
     */
    private val packagesDir: File get() = File(root, "packages").apply { mkdirs() }

    /**
     * Reread on every call. A missing or unparsable file yields an empty object, which looks like
     * a registry with no installed apps.
     */
    private fun registry(): JSONObject = runCatching {
        JSONObject(registryFile().readText())
    }.getOrDefault(JSONObject())

    /**
     * Writes the whole registry through a temporary file. Callers must pass an object freshly read
     * with registry(), changed and then saved, or they overwrite newer entries.
     */
    private fun saveRegistry(json: JSONObject) {
        root.mkdirs()
        val tmp = File(root, "registry.json.tmp")  // атомарная запись: tmp -> rename
        tmp.writeText(json.toString(2))
        // File.renameTo may refuse to replace an existing file, so on failure the old registry is
        // deleted and the rename is tried once more.
        if (!tmp.renameTo(registryFile())) {
            registryFile().delete(); tmp.renameTo(registryFile())
        }
        registryVersion++   // Compose-наблюдатели видят реестр иначе
    }

    // registry = { "<appId>": { "publisher": "<fp>", "granted": ["<capability>", ...] } }
    // Версия реестра: Compose видит его изменения.
    var registryVersion by mutableStateOf(0)
        private set

    // Встроенный каталог — .lapp внутри jar.
    var builtinSource: (String) -> ByteArray? =
        { name -> Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("lios-builtin/$name")?.use { it.readBytes() } }

    /**
     * Reads the index.txt resource line by line, trims each line and keeps only names ending in
     * .lapp; a missing index gives an empty list.
     */
    fun builtinNames(): List<String> =
        builtinSource("index.txt")?.toString(Charsets.UTF_8)?.lines()
            ?.map { it.trim() }?.filter { it.endsWith(".lapp") } ?: emptyList()

    /** Разобранный встроенный пакет по id. */
    private fun builtinPackage(id: String): Pair<ByteArray, LappPackage>? {
        // Reads and parses every built-in package on each call, skipping unreadable or unparsable
        // ones; the first whose manifest id matches wins.
        for (name in builtinNames()) {
            val bytes = builtinSource(name) ?: continue
            val pkg = runCatching { LappPackage.read(bytes) }.getOrNull() ?: continue
            if (pkg.manifest.id == id) return bytes to pkg
        }
        return null
    }

    /** Издатель пакета: у встроенного — ключ из .lapp, иначе — записанный
     *  в реестре; иначе null. */
    private fun ownerOf(id: String, reg: JSONObject = registry()): String? =
        builtinPackage(id)?.second?.publisherFingerprint
            ?: reg.optJSONObject(id)?.optString("publisher")?.takeIf { it.isNotBlank() }

    /**
     * Prefers the installed file, but only if it parses and its publisher equals the owner, or no
     * owner is known. For example, with owner A and a file signed by B, the file is ignored and
     * the built-in bytes, or null, are returned.
     */
    fun packageBytes(id: String): ByteArray? {
        val owner = ownerOf(id)
        packagesDir.resolve("$id.lapp")
            .takeIf { it.isFile }?.readBytes()
            ?.takeIf { bytes ->
                val publisher = runCatching { LappPackage.read(bytes).publisherFingerprint }.getOrNull()
                publisher != null && (owner == null || owner == publisher)
            }?.let { return it }
        return builtinPackage(id)?.first
    }

    /**
     * Built-in packages are added first, then the files in packages. A file with the same id
     * replaces the built-in entry but keeps its position in the linked map, unless appsAdd rejects
     * it.
     */
    fun apps(): List<DesktopApp> {
        val reg = registry()
        val out = linkedMapOf<String, DesktopApp>()
        // Lets appsAdd report back that it filled in a missing publisher, so the corrected
        // registry is saved once after the scan.
        val migrated = Ref.BooleanRef()
        builtinNames().forEach { name ->
            builtinSource(name)?.let { appsAdd(reg, migrated, out, it, builtin = true) }
        }
        packagesDir.listFiles { f -> f.name.endsWith(".lapp") }
            ?.forEach { appsAdd(reg, migrated, out, it.readBytes(), builtin = false) }
        if (migrated.element) saveRegistry(reg)   // реестр поправлен — сохраняем
        return out.values.toList()
    }

    /** Сохранённые "всегда"-гранты приложения. */
    private fun alwaysGrants(appId: String): List<CapabilityGrant> {
        // Apps without a registry entry have no permanent grants. Unknown capability ids in the
        // saved list are dropped by byId.
        val entry = registry().optJSONObject(appId) ?: return emptyList()
        val pub = entry.optString("publisher")
        val arr = entry.optJSONArray("granted") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { Capability.byId(arr.optString(it)) }
            .map { CapabilityGrant(it, appId, pub, GrantScope.ALWAYS) }
    }

    /** Разобрать .lapp-файл, не ставя. */
    fun fromFile(file: File): Pair<DesktopApp, ByteArray> {
        // The size is checked before reading: 8 × 1024 × 1024 = 8,388,608 bytes.
        if (file.length() > 8 * 1024 * 1024) throw LappException("Пакет больше 8 МБ")
        val bytes = file.readBytes()
        val pkg = LappPackage.read(bytes)
        // Preview only: the app is marked not installed, carries no grants, and takes its session
        // type from the manifest.
        return DesktopApp(pkg.manifest, installed = false, builtin = false, trusted = pkg.trusted,
            publisher = pkg.publisherFingerprint, sessionType = pkg.manifest.session, granted = emptySet())
            .let { it to bytes }
    }

    /** Установка приложения с заранее определёнными разрешениями. */
    fun install(
        bytes: ByteArray,
        builtin: Boolean,
        granted: Set<Capability>,
        session: SessionType
    ) {
        // A package that fails to parse is audited with an empty appId, because no manifest id is
        // known yet, and the same exception is rethrown.
        val pkg = try {
            LappPackage.read(bytes)
        } catch (e: LappException) {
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
                // A revocation of this id, fingerprint and version aborts the install before
                // anything is written.
                throw LappException(rev.message(pkg.manifest.name))
            }

        val reg = registry()
        // The owner is the built-in package's fingerprint if one exists, otherwise the fingerprint
        // pinned in the registry.
        val appId = pkg.manifest.id

        // Издатель с чужим id — отказ.
        PublisherGuard.conflict(appId, ownerOf(appId, reg), fingerprint)?.let {
            // PublisherGuard returns a message when the id already belongs to a different
            // fingerprint; that message becomes the thrown exception.
            audit(
                AuditKind.PUBLISHER_CONFLICT, appId,
                "издатель $fingerprint вместо ${ownerOf(appId, reg)}"
            )
            throw LappException(it)
        }

        // Защита от отката версии безопасности.
        try {
            // The floor is the highest security version recorded for this id by earlier installs
            // and launches, or 0 when none was recorded.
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
            // Runs before the package file is overwritten below; its result is kept in the
            // registry as the trial record that onCellCrashed later feeds to
            // AppPackageSlots.restore.
            AppPackageSlots.prepare(packagesDir, appId, pkg)
        } else null

        // Built-in packages are never copied to disk; their bytes keep coming from builtinSource.
        if (!builtin) File(packagesDir, "$appId.lapp").writeBytes(bytes)

        // Разрешается только заявленное в манифесте и доступное здесь.
        val allowed = granted.filter {
            // A requested capability is kept only if the manifest declares it and this host can
            // serve it; everything else is silently dropped.
            it in pkg.manifest.permissions && availableHere(it)
        }
        // The whole entry is replaced. Earlier grants, the checkpoint generation and any old trial
        // record are gone, and only the values below remain.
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
        // The registry is saved before registerBackground, because that method rereads it through
        // apps().
        saveRegistry(reg)
        // The security floor only ever rises, so a later install of a lower security version fails
        // the check above.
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

    /**
     * A missing or corrupt security.json reads as 0 for every id, which lets any version pass.
     */
    fun securityHighWater(id: String): Long = runCatching {
        JSONObject(securityFile.readText()).optLong(id, 0L)
    }.getOrDefault(0L)

    private fun raiseSecurity(appId: String, version: Long) {
        // Never lowers the stored value. A version equal to the stored one writes nothing.
        if (version <= securityHighWater(appId)) return
        val json = runCatching { JSONObject(securityFile.readText()) }.getOrDefault(JSONObject())
        json.put(appId, version)
        root.mkdirs()
        // Written directly, without the temporary-file rename that the registry uses.
        securityFile.writeText(json.toString(2))
    }

    /** Разрешение включается или выключается навсегда. */
    fun setGranted(appId: String, capability: Capability, granted: Boolean) {
        // Apps with no registry entry, meaning those not installed, are left unchanged and nothing
        // is audited.
        val reg = registry()
        val entry = reg.optJSONObject(appId) ?: return
        // A set, so granting twice stores the id once and revoking an absent id is harmless.
        val set = (entry.optJSONArray("granted")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toMutableSet()
        } ?: mutableSetOf())
        if (granted) set.add(capability.id) else set.remove(capability.id)
        entry.put("granted", JSONArray(set.toList()))
        saveRegistry(reg)
        // Background registration depends on grants, so it is refreshed after every change.
        registerBackground(appId)
        audit(
            if (granted) AuditKind.GRANT else AuditKind.REVOKE,
            appId, "${capability.id}: всегда"
        )
    }

    fun uninstall(appId: String) {
        // Background work is unregistered before the sessions close, so the next tick cannot start
        // the app again while its files are being removed.
        background.unregister(appId)
        sessions.filter { it.appId == appId }.forEach { close(it) }
        File(packagesDir, "$appId.lapp").delete()
        AppPackageSlots.forget(packagesDir, appId)
        // Clears the in-memory stores now and queues the deletion of the data folder on the io
        // thread.
        wipeData(appId)
        val reg = registry()
        reg.remove(appId)
        saveRegistry(reg)
        audit(AuditKind.UNINSTALL, appId, "вместе с данными")
    }

    /** Снятие приложений, которым пора на покой. */
    fun retireOld() {
        val reg = registry()
        // Ids that are neither registered nor have a package file are skipped. RetiredApps decides
        // from the file bytes, or from null when only the registry entry exists.
        for (appId in RetiredApps.IDS) {
            val file = File(packagesDir, "$appId.lapp").takeIf { it.isFile }
            if (!reg.has(appId) && file == null) continue
            if (RetiredApps.retire(appId, file?.readBytes())) uninstall(appId)
        }
    }

    // ── аудит ──────────────────────────────────────────────────────────

    private val auditFile get() = File(root, "audit.bin")

    private fun auditLog(): AuditLog {
        // Rebuilds the log whenever root differs from the one it was loaded for. audit.bin is
        // opened through the vault, and any failure leaves an empty log.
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
        // Never null here, because the branch above fills it on the first call.
        return auditInstance!!
    }

    /** События журнала аудита. */
    fun auditEvents(): List<AuditEvent> = auditLog().events()

    /**
     * The full log is serialized on the calling thread before the task is queued, so each queued
     * write holds a complete, consistent copy. Every record rewrites the whole sealed file.
     */
    internal fun audit(kind: AuditKind, appId: String, detail: String) {
        val log = auditLog()
        log.record(kind, appId, detail)
        val snapshot = log.toJson().toByteArray(Charsets.UTF_8)
        io.execute {
            runCatching {
                root.mkdirs()
                auditFile.writeBytes(vault.seal(snapshot))
            }
        }
        auditVersion++
    }

    // ── убийство ячейки системой безопасности ──────────────────────────

    /**
     * Ячейка останавливается защитой: причина пишется в аудит,
     * сессия помнит почему.
     */
    internal fun killCell(session: DesktopSession, reason: String) {
        // A closed session is neither audited nor failed again.
        if (session.state == DesktopSession.State.CLOSED) return
        audit(AuditKind.CELL_KILLED, session.appId, reason)
        // The cell reference is cleared after stopping so that no later message is sent to a
        // stopped cell.
        session.cell?.stop()
        session.cell = null
        session.fail(
            "Ячейка остановлена защитой: $reason"
        )
    }

    // ── фоновые задачи ─────────────────────────────────────────────────

    /** Фоновые задачи приложения перерегистрируются по манифесту и разрешениям. */
    fun registerBackground(appId: String) {
        // Uses the full catalog scan. An app that is not found or not installed loses its
        // registration; otherwise its background config is registered with its current grants.
        val app = apps().firstOrNull { it.manifest.id == appId && it.installed }
        if (app == null) background.unregister(appId)
        else background.register(appId, app.manifest.background, app.granted)
        backgroundVersion++
    }

    /** Все установленные приложения регистрируются заново. */
    fun registerAllBackground() {
        // Each call rescans the catalog, so the cost grows with the square of the installed count.
        apps().filter { it.installed }.forEach { registerBackground(it.manifest.id) }
    }

    /** Запуск фоновой задачи приложения по триггеру. */
    fun triggerBackground(
        appId: String,
        trigger: Trigger,
        payload: String = ""
    ): BackgroundTask {
        // Only denied triggers are audited; the others just bump backgroundVersion.
        val task = background.trigger(appId, trigger, payload)
        if (task.reason == FinishReason.DENIED) {
            audit(
                AuditKind.BACKGROUND, appId, "${trigger.id}: ${task.detail}"
            )
        }
        backgroundVersion++
        return task
    }

    /**
     * Установка LiOS. Пересоздаётся, когда сменился корень LiOS или корень устройств.
     */
    val installation: DesktopInstallation
        get() {
            // The cache stays valid only while both the LiOS root and DeskDevices.root are
            // unchanged; otherwise a new installation is built and cached.
            val cached = installationInstance
            if (cached != null && cached.root == root && cached.devicesRoot == DeskDevices.root) {
                return cached
            }
            // installationVault reuses the main vault when the directory is root, so both share
            // one instance.
            return DesktopInstallation(
                root, DeskDevices.root, builtinSource, { installationVault(it) },
            ).also { installationInstance = it }
        }

    /** Состояние безопасного режима. */
    fun safeMode(): SafeMode = installation.safeMode()

    /**
     * registryVersion is bumped as well as diagnosticsVersion, so catalog screens recompute
     * launchBlock under the new mode.
     */
    fun setSafeMode(enabled: Boolean, reason: String = "") {
        installation.setSafeMode(enabled, reason)
        audit(
            AuditKind.SAFE_MODE, "",
            if (enabled) "включён" + (if (reason.isBlank()) "" else ": $reason") else "выключен",
        )
        diagnosticsVersion++
        registryVersion++
    }

    /** Почему приложение НЕ запустится сейчас через обычный вход; null — пускать можно. */
    fun launchBlock(app: DesktopApp): String? {
        // A revocation wins over safe mode. Safe mode gets the builtin flag and may block only
        // non-built-in apps; that is its decision, not made here.
        DesktopStore.revocation(app.manifest.id, app.publisher, app.manifest.version)
            ?.message(app.manifest.name)?.let { return it }
        return safeMode().launchBlock(app.builtin)
    }

    /** Список отзывов изменился — закрыть открытые сессии отозванных приложений. */
    internal fun onRevocationsChanged() {
        // Posted to the EDT because sessions is Compose state, while this method can be called
        // from elsewhere.
        SwingUtilities.invokeLater {
            sessions.filter {
                it.state != DesktopSession.State.CLOSED &&
                    DesktopStore.revocation(it.app.manifest.id, it.app.publisher, it.app.manifest.version) != null
            }.forEach { session ->
                audit(AuditKind.CELL_KILLED, session.app.manifest.id, "отозвано Garrotec")
                close(session)
            }
        }
    }

    /** Текст уведомления об обновлениях. */
    var updateNotice by mutableStateOf("")

    /** Пробный период приложения — в его записи рядом с установленной версией. */
    internal fun trialOf(appId: String): AppTrial? =
        AppTrial.fromJson(registry().optJSONObject(appId)?.optJSONObject("trial"))

    /**
     * Needs an existing entry; for an uninstalled app nothing is written.
     */
    private fun setTrial(appId: String, trial: AppTrial?) {
        val json = registry()
        val entry = json.optJSONObject(appId) ?: return
        if (trial == null) entry.remove("trial") else entry.put("trial", trial.toJson())
        saveRegistry(json)
    }

    /** Подтверждает пробное обновление: запись о пробе убирается. */
    internal fun confirmTrial(appId: String) {
        // Without a trial record nothing happens. Otherwise the record is removed and the
        // confirmed version step is audited.
        val trial = trialOf(appId) ?: return
        setTrial(appId, null)
        audit(AuditKind.INSTALL, appId, "обновление ${trial.fromVersion} → ${trial.toVersion} подтверждено работой")
    }

    /**
     * Один тик фоновых задач: сначала запускаем просроченные синхронизации, затем две фазы
     * [BackgroundManager.tick] — остановить задачи, вышедшие за лимит времени (их сессии
     * закрываются), и запустить новые. Вызывается на EDT.
     */
    fun backgroundTick(dispatch: (Runnable) -> Unit = BackgroundTickDispatch) {
        // Every app whose sync is due gets a SYNC trigger; denials are audited inside
        // triggerBackground.
        background.dueSync().forEach { triggerBackground(it, Trigger.SYNC) }
        val actions = background.tick()
        // Kill phase: the session running the overdue task, if any, loses its cell and is closed
        // before the task is finished as TIMEOUT.
        actions.kill.forEach { task ->
            // Время вышло: останавливаем ячейку и закрываем её сессию.
            sessions.firstOrNull { it.backgroundTask?.id == task.id }?.let { session ->
                session.cell?.stop()
                session.cell = null
                close(session)
            }
            // The limit shown comes from the app's current registration, or 0 when it is no longer
            // registered.
            background.finish(
                task, FinishReason.TIMEOUT,
                "дольше ${background.registration(task.appId)?.config?.maxRuntimeSec ?: 0} с",
            )
            audit(AuditKind.BACKGROUND, task.appId, "${task.trigger.id}: остановлено сторожем")
        }
        // Start phase, after the kills, so a slot freed by a timed-out task can be reused in the
        // same tick.
        actions.start.forEach { startBackground(it, dispatch) }
        // The version is bumped only when the tick killed or started something, to avoid a
        // recomposition every second.
        if (actions.kill.isNotEmpty() || actions.start.isNotEmpty()) backgroundVersion++
    }

    /**
     * Фоновый цикл: запускается один раз и тикает раз в секунду, выполняя тик на EDT.
     */
    fun startBackgroundLoop() {
        // A second call returns at once. All installed apps are registered before the first tick.
        if (backgroundLoop != null) return
        registerAllBackground()
        // The first tick runs after 1 s, then 1 s after each tick ends. invokeAndWait blocks the
        // scheduler thread until the tick finishes on the EDT, so ticks never overlap. runCatching
        // keeps one failing tick from cancelling the schedule, which scheduleWithFixedDelay would
        // do on an exception.
        backgroundLoop = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "lios-background").apply { isDaemon = true }
        }.scheduleWithFixedDelay({
            runCatching { SwingUtilities.invokeAndWait { backgroundTick() } }
        }, 1L, 1L, TimeUnit.SECONDS)
    }

    /**
     * Запускает фоновую задачу: отдаёт её уже открытому свободному приложению, откладывает,
     * если сессия приложения занята или ещё поднимается, иначе поднимает новую сессию.
     * Вызывается на EDT.
     */
    private fun startBackground(task: BackgroundTask, dispatch: (Runnable) -> Unit) {
        // Приложение уже открыто и свободно — отдаём ему событие.
        sessions.firstOrNull {
            // A running session with no background task receives the event directly, and the task
            // is finished as COMPLETED without starting a cell.
            it.appId == task.appId && it.state == DesktopSession.State.RUNNING &&
                it.backgroundTask == null
        }?.let { live ->
            live.deliver("background", task.trigger.id, task.payload)
            background.finish(task, FinishReason.COMPLETED, "приложение было открыто")
            return
        }
        // Сессия есть, но занята или ещё поднимается — откладываем задачу.
        if (sessions.any { it.appId == task.appId && it.state != DesktopSession.State.CLOSED }) {
            background.suspend(task, "приложение запускается")
            return
        }
        // A missing or uninstalled app, a failed launch or a cell that crashed at start ends the
        // task as CANCELLED, and a crashed session is also closed.
        val app = apps().firstOrNull { it.manifest.id == task.appId && it.installed }
        val session = app?.let { launch(it, dispatch, task = task) }
        if (session == null || session.state == DesktopSession.State.CRASHED) {
            background.finish(
                task, FinishReason.CANCELLED,
                if (app == null) "приложения нет" else "ячейка не запустилась",
            )
            if (session != null) close(session)
        }
    }

    /** Фоновая сессия завершилась — итог в [BackgroundManager], сессия закрывается. */
    internal fun backgroundDone(session: DesktopSession, reason: FinishReason, detail: String = "") {
        // The task is cleared before finishing, so a second call for the same session returns at
        // the first line.
        val task = session.backgroundTask ?: return
        session.backgroundTask = null
        background.finish(task, reason, detail)
        if (reason != FinishReason.COMPLETED) {
            audit(AuditKind.BACKGROUND, task.appId, "${task.trigger.id}: ${reason.title}")
        }
        close(session)
        backgroundVersion++
    }

    /** Сбой ячейки во время пробы обновления: откат, сохранение версии или сброс пробы. */
    internal fun onCellCrashed(appId: String) {
        // Only acts while a trial record exists; otherwise a crash leaves the slots alone.
        val trial = trialOf(appId) ?: return
        val app = apps().firstOrNull { it.manifest.id == appId }
        val name = app?.manifest?.name ?: appId
        // AppSlots chooses one of three outcomes: roll back, keep the new version, or just drop an
        // expired trial.
        val verdict = AppSlots.onCrash(trial)
        when (verdict) {
            TrialVerdict.ROLLBACK -> {
                // The rollback is checked against the pinned publisher and the security floor; an
                // empty string is passed when no publisher is recorded.
                val publisher = registry().optJSONObject(appId)?.optString("publisher").orEmpty()
                // If restore returns null, the trial is still cleared, but nothing is audited and
                // no notice is shown.
                val back = AppPackageSlots.restore(packagesDir, appId, publisher, securityHighWater(appId))
                setTrial(appId, null)
                if (back != null) {
                    audit(AuditKind.RECOVERED, appId,
                        "обновление ${trial.toVersion} упало — возвращена ${trial.fromVersion}")
                    updateNotice = AppSlots.message(trial, name, verdict)
                    registryVersion++
                }
            }
            TrialVerdict.KEEP_SECURITY -> {
                setTrial(appId, null)
                audit(AuditKind.CRASH, appId,
                    "обновление ${trial.toVersion} упало; ${trial.fromVersion} не возвращена — заплатка безопасности")
                updateNotice = AppSlots.message(trial, name, verdict)
            }
            // An expired trial is simply forgotten, with no audit and no notice.
            TrialVerdict.EXPIRED -> setTrial(appId, null)
        }
    }

    // ── Аварии и диагностика ─────────────────────────────────

    /** Сбой ячейки: отчёт записывается в io-потоке. */
    internal fun recordCrash(report: CrashReport) {
        // The counter is bumped right away, possibly before the queued write has reached disk.
        io.execute { runCatching { installation.recordCrash(report) } }
        diagnosticsVersion++
    }

    /**
     * Read synchronously from the installation's crash log on the calling thread.
     */
    fun crashes(): List<CrashReport> { return installation.crashLog().reports() }

    /** Пишет снимок работающих ячеек, сетевого учёта и прерванных сессий. */
    fun publishRuntime() {
        // Covers every session that is not closed. Memory is reported in KiB by integer division,
        // so 2,047 bytes shows as 1.
        val cells = sessions.filter { it.state != DesktopSession.State.CLOSED }.map {
            su.garrotec.lios.diagnostics.CellSnapshot(
                appId = it.appId,
                name = it.manifest.name,
                state = it.state.name,
                session = it.sessionType.id,
                startedAt = it.startedAt,
                // У упавшей ячейки процесса уже нет.
                pid = if (it.state == DesktopSession.State.CRASHED) 0L else it.pid,
                cpuPercent = it.cpuPercent,
                memoryKb = it.memoryBytes / 1024L,
                recoverable = memoryCheckpoints.containsKey(it.appId) ||
                    checkpointFile(it.appId).isFile,
            )
        }
        // Interrupted means there is a checkpoint in memory or on disk but no session in a
        // non-crashed state. For example, files a.bin and b.bin, memory key c and a live app a
        // give [b, c].
        val live = cells.filter { it.state != "CRASHED" }.map { it.appId }.toSet()
        val leftovers = (sessionsDir.listFiles { f -> f.name.endsWith(".bin") }
            ?.map { it.name.removeSuffix(".bin") } ?: emptyList<String>())
            .plus(memoryCheckpoints.keys).toSet() - live

        // Сетевой учёт — только по приложениям, которые обращались к сети.
        val connected = cells.map { it.appId }.plus(netApps).toSet()
        val traffic = connected.associateWith { internet.gateway.accounting.of(it) }
            .filterValues { it.requests > 0 || it.denied > 0 }
        val snapshot = su.garrotec.lios.diagnostics.RuntimeSnapshot(
            pid = ProcessHandle.current().pid(),
            updatedAt = System.currentTimeMillis(),
            cells = cells,
            network = traffic,
            interrupted = leftovers.sorted(),
        )
        // Запись на диск — в io-потоке.
        val target = installation
        io.execute { runCatching { target.writeRuntime(snapshot) } }
    }

    fun doctor(): su.garrotec.lios.diagnostics.DoctorReport = installation.doctor()

    fun repairPlan(): su.garrotec.lios.recovery.RepairPlan = installation.repairPlan()

    /** Закрывает ячейки, затронутые планом, применяет его и возвращает строки отчёта. */
    fun repair(plan: su.garrotec.lios.recovery.RepairPlan): List<String> {
        // Apps whose package will be quarantined or restored from the built-in copy.
        val quarantined = plan.actions.mapNotNull { a ->
            when (a) {
                is su.garrotec.lios.recovery.RepairAction.QuarantinePackage -> a.appId
                is su.garrotec.lios.recovery.RepairAction.RestoreBuiltin -> a.appId
                else -> null
            }
        }.toSet()

        // Закрываем ячейки, чей пакет или файлы попадают под план.
        val closing = sessions.filter { s -> s.appId in quarantined ||
            plan.actions.any { a -> a is su.garrotec.lios.recovery.RepairAction.QuarantineFile &&
                a.path.contains("/${s.appId}/") } }
        closing.forEach { close(it) }

        // Applied with confirmed = true; each result line describes one step.
        val results = installation.apply(plan, confirmed = true)
        // Чекпойнты в памяти остаются только у установленных приложений.
        memoryCheckpoints.keys.retainAll(installation.installedIds())

        // A result counts as successful when its line starts with ✓.
        val applied = results.count { it.startsWith("✓") }
        audit(AuditKind.REPAIRED, "",
            "шагов ${results.size}, удачно $applied")
        registryVersion++
        diagnosticsVersion++
        publishRuntime()
        return results
    }

    fun exportReport(file: File) { file.writeText(installation.report()) }

    /**
     * Everything under this folder is PERSISTENT data: kv.bin plus a files subfolder.
     */
    private fun dataDir(appId: String) = File(root, "data/$appId")

    // Имя файла — первые 40 hex-символов SHA-256 от пути.
    private fun fileFor(appId: String, path: String) =
        File(dataDir(appId), "files/${LappPackage.hex(LappPackage.sha256(path.toByteArray())).take(40)}.bin")

    /** Хранилище ключ-значение приложения — по типу его сессии. */
    private fun loadKv(app: DesktopApp): Map<String, String> = when (app.sessionType) {
        // kv.bin is opened through the vault and parsed as a flat JSON object. A missing,
        // unopenable or unparsable file yields empty storage.
        SessionType.PERSISTENT -> {
            val file = File(dataDir(app.manifest.id), "kv.bin")
            (if (file.isFile) file else null)
                ?.let { vault.open(it.readBytes()) }
                ?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                ?.let { json -> json.keySet().associateWith { json.optString(it) } }
                ?: emptyMap()
        }
        // Lives only in memory, for as long as the process runs.
        SessionType.SESSION -> sessionKv[app.manifest.id] ?: emptyMap()
        // Nothing is kept, so every launch starts empty.
        SessionType.EPHEMERAL -> emptyMap()   // ничего не держит
    }

    /** Файлы приложения — по типу его сессии. */
    private fun loadFiles(app: DesktopApp): Map<String, ByteArray> = when (app.sessionType) {
        // Each .bin file is opened through the vault and unpacked. Files that fail either step are
        // skipped without an error, and if two files hold the same path the later one wins.
        SessionType.PERSISTENT -> File(dataDir(app.manifest.id), "files")
            .listFiles { f -> f.name.endsWith(".bin") }
            .orEmpty()
            .mapNotNull { f -> vault.open(f.readBytes())?.let { unpack(it) } }
            .toMap()
        // Copied so that the session's view is not the live map that dataWrite keeps updating.
        SessionType.SESSION -> HashMap(sessionFiles[app.manifest.id].orEmpty())
        SessionType.EPHEMERAL -> emptyMap()
    }

    /**
     * Called for each storage write from a cell. The session's kv map is the source of truth while
     * it runs, and each type of persistence below reads from it.
     */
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
                // The snapshot is taken inside the io task, so several writes queued close
                // together each write the latest full map, and the file never goes backwards.
                io.execute {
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
            // SESSION storage is mirrored per key into sessionKv so the next launch in this
            // process sees it.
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
        // An empty batch returns before the catalog scan.
        if (items.isEmpty()) return
        // Only apps with SYNC_DATA and PERSISTENT storage take part, whether installed or
        // built-in; each only takes items with its own id and publisher.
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
                        mine.filter { s.kv[it.key] != it.value }
                            .onEach { s.kv[it.key] = it.value }
                    }
                    if (changed.isNotEmpty()) {
                        // Deliveries go through the session's dispatcher rather than the calling
                        // thread.
                        s.dispatch {
                            changed.forEach { s.deliver("sync", it.key, it.value) }
                        }
                    }
                }
            }
            // The disk copy is merged on the io thread: first the stored file, then the live
            // sessions' maps, then the incoming items. With disk {a:1}, incoming a:1 and no
            // sessions, nothing is written; with incoming a:2, {a:2} is written.
            io.execute {
                runCatching {
                    val kv = LinkedHashMap(loadKv(app))
                    running.forEach { s -> synchronized(s.kv) { kv.putAll(s.kv) } }
                    // With running sessions the file is always rewritten, because their maps may
                    // hold keys not yet on disk.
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

    /**
     * The path must parse as lying under the data root once "data/" is prefixed; otherwise the
     * cell gets a note and nothing is stored.
     */
    internal fun dataWrite(session: DesktopSession, path: String, bytes: ByteArray) {
        if (CellFs.parse("data/$path")?.first != CellFs.Root.DATA) {
            session.note("Запись в data/ отклонена: неверный путь")
            return
        }
        // The quota counts the new size in place of this path's old one. With storageKb 4 (4,096
        // bytes) and index {x:3000}, rewriting x with 1,000 bytes gives 1,000 and passes, while
        // adding y with 1,500 gives 4,500 and is refused.
        val total = session.dataIndex.values.sum() - (session.dataIndex[path] ?: 0L) + bytes.size
        if (total > session.manifest.storageKb * 1024L) {
            session.note("Запись data/$path сверх квоты отклонена")
            return
        }
        // The index is updated before the queued disk write, so later quota checks already count
        // this write.
        session.dataIndex[path] = bytes.size.toLong()
        val id = session.appId
        when (session.sessionType) {
            // The file name is derived from a hash of the path, and the path itself travels inside
            // the sealed blob through pack.
            SessionType.PERSISTENT -> io.execute {
                runCatching {
                    val dest = fileFor(id, path)
                    dest.parentFile.mkdirs()
                    dest.writeBytes(vault.seal(pack(path, bytes)))
                }.onFailure {
                    System.err.println("LIOS: data/$path не записан: ${it.message}")
                }
            }
            SessionType.SESSION -> sessionFiles.getOrPut(id) { HashMap() }[path] = bytes
            SessionType.EPHEMERAL -> Unit
        }
    }

    /**
     * Unlike dataWrite, an invalid path is ignored without a note to the cell.
     */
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

    /**
     * Adds the on-disk sizes (sealed files, so including vault overhead), the SESSION file sizes,
     * and the character lengths of SESSION keys and values.
     */
    fun dataSize(appId: String): Long {
        var total = dataDir(appId).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        sessionFiles[appId]?.values?.forEach { total += it.size }
        sessionKv[appId]?.forEach { (k, v) -> total += k.length + v.length }
        return total
    }

    /**
     * Memory is cleared at once. The folder is deleted on the io thread after any writes for this
     * app that were already queued.
     */
    fun wipeData(appId: String) {
        sessionKv.remove(appId)
        sessionFiles.remove(appId)
        io.execute { dataDir(appId).deleteRecursively() }
        registryVersion++
    }

    // Формат: длина пути в 2 байтах (старший первым), путь в UTF-8, затем данные.
    fun pack(path: String, bytes: ByteArray): ByteArray {
        // Example: "a.txt" is 5 UTF-8 bytes, so the header is 0x00 0x05, followed by the path
        // bytes and then the data.
        val p = path.toByteArray(Charsets.UTF_8)
        return byteArrayOf((p.size shr 8).toByte(), p.size.toByte()) + p + bytes
    }

    fun unpack(blob: ByteArray): Pair<String, ByteArray>? {
        if (blob.size < 2) return null
        // Reads the two-byte length, with each byte masked to 0 to 255 so that negative Java bytes
        // do not sign-extend.
        val len = ((blob[0].toInt() and 0xFF) shl 8) or (blob[1].toInt() and 0xFF)
        // A blob shorter than its declared path is treated as unreadable.
        if (blob.size < 2 + len) return null
        val path = String(blob, 2, len, Charsets.UTF_8)
        // The stored path is validated again, so a blob cannot place a file outside data/.
        if (CellFs.parse("data/$path")?.first != CellFs.Root.DATA) return null
        return path to blob.copyOfRange(2 + len, blob.size)
    }

    /**
     * Returns the existing session, a new session, or null when blocked, out of slots or
     * unreadable. A returned session may already be in a failed state.
     */
    fun launch(
        app: DesktopApp,
        dispatch: (Runnable) -> Unit = LaunchDispatch,
        checkpoint: SessionCheckpoint? = null,
        task: BackgroundTask? = null,
        chat: DesktopChat? = null,
    ): DesktopSession? {
        // An app has at most one session that is not closed. Without a chat, or with the same
        // chat, it is returned as is. A different chat is refused while its network session is
        // open; otherwise the old chat link is closed and the session is retargeted.
        sessions.firstOrNull { it.appId == app.manifest.id && it.state != DesktopSession.State.CLOSED }?.let { existing ->
            val target = chat ?: return existing
            if (existing.chat?.id == target.id) return existing
            if (existing.netOpen) return null
            DesktopChatNet.closing(existing)
            existing.chat = target
            return existing
        }
        // Revocation and safe mode are checked before a slot is taken.
        if (launchBlock(app) != null) return null
        // Lowest free slot among 0, 1 and 2; null when all are held by sessions that are not
        // closed.
        val slot = (0 until MAX_CELLS)
            .firstOrNull { s -> sessions.none { it.slot == s && it.state != DesktopSession.State.CLOSED } }
            ?: return null
        // Bytes come from packageBytes, so an installed file from the wrong publisher falls back
        // to the built-in copy.
        val bytes = packageBytes(app.manifest.id) ?: return null
        val pkg = runCatching { LappPackage.read(bytes) }.getOrNull() ?: return null
        // Picks the package's desktop files for the desktop form factor.
        val backend = pkg.appFiles("desktop", FormFactor.DESKTOP)
        val session = DesktopSession(app, slot, backend)
        session.dispatch = dispatch
        session.chat = chat
        session.backgroundTask = task
        // Generations continue above both the registry high-water mark and the checkpoint being
        // restored, so the next checkpoint outranks both.
        session.generation = maxOf(highWater(app.manifest.id), checkpoint?.generation ?: 0L)
        // Recovery enters its own state so the UI can tell a restore apart from a fresh start.
        session.moveTo(if (checkpoint != null) SessionState.RECOVERING else SessionState.STARTING)
        if (checkpoint != null) {
            // Clamped to 0 to 604,800,000 ms, which is seven days; a clock moved backwards gives
            // 0.
            session.restoredElapsed = (System.currentTimeMillis() - checkpoint.timestampMs).coerceIn(0L, 604_800_000L)
        }
        // Drops earlier closed entries of this app so the list keeps one entry per app.
        sessions.removeAll { it.appId == app.manifest.id }
        sessions.add(session)
        // Откат версии пакета ниже защитного минимума запрещён.
        try {
            // The session is already listed, so a rejected launch shows up as a failed session
            // rather than just a null.
            LappPackage.checkSecurityVersion(pkg, securityHighWater(app.manifest.id))
        } catch (e: LappException) {
            audit(AuditKind.PACKAGE_REJECTED, app.manifest.id, "запуск: откат версии безопасности")
            session.fail(e.message ?: "")
            return session
        }
        // A successful launch also raises the floor, so an older package installed later cannot
        // start.
        raiseSecurity(app.manifest.id, pkg.manifest.securityVersion)
        // Триал: через 30 с сессия проверяется повторно.
        if (trialOf(app.manifest.id) != null) {
            val gid = app.manifest.id
            // The daemon timer does not keep the JVM alive. A session still running then confirms
            // the trial on the EDT.
            Timer("lios-trial-$gid", true).schedule(TrialConfirmTask(session, gid), 30_000L)
        }
        // Loads disk or memory data according to the session type and records each path's size for
        // the quota check.
        val files = loadFiles(app)
        session.dataIndex += files.mapValues { it.value.size.toLong() }
        session.kv.putAll(loadKv(app))
        // Synced values from other devices override stored ones with the same key.
        if (syncsData(app)) syncedFor(app).forEach { session.kv[it.key] = it.value }
        // The cell reports messages and exit through these callbacks, which go back to the session
        // and to onCellExit.
        val cell = DesktopCell(
            onMessage = { msg, size -> onCellMessage(session, msg, size) },
            onExit = { code, tail -> onCellExit(session, code, tail) },
            dispatch = dispatch,
        )
        val b64 = Base64.getEncoder()
        // The boot message carries the package as base64, every data file, the current storage,
        // the memory and storage limits, and the platform and form factor.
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
        // Only a recovery passes saved state, base64-encoded, for the cell to restore.
        if (checkpoint != null) boot.put("state", b64.encodeToString(checkpoint.stateBytes))
        session.cell = cell
        // start returns an error text or null; on error the session is failed but still returned.
        cell.start(boot, app.manifest.memoryMb)?.let { session.fail(it) }
        return session
    }

    /**
     * DetachedWindows.attach runs even for an already closed session, before the early return.
     */
    fun close(session: DesktopSession) {
        DetachedWindows.attach(session)
        if (session.state == DesktopSession.State.CLOSED) return
        // The chat network link is closed before the cell stops.
        DesktopChatNet.closing(session)
        session.cell?.stop()
        session.cell = null
        // Goes through CLOSING to DESTROYED in order, so the state machine sees a normal shutdown.
        session.moveTo(SessionState.CLOSING)
        session.moveTo(SessionState.DESTROYED)
        session.stopSound()
        // A normal close discards the checkpoint, so a cleanly closed app is not offered for
        // recovery.
        dropCheckpoint(session.appId)
    }

    /**
     * Sealed checkpoint files live here as <appId>.bin.
     */
    private val sessionsDir get() = File(root, "sessions")
    private fun checkpointFile(appId: String) = File(sessionsDir, "$appId.bin")
    /**
     * Read from the registry's generation key; 0 when the app or the key is absent.
     */
    private fun highWater(appId: String): Long = registry().optJSONObject(appId)?.optLong("generation") ?: 0L
    /**
     * No-op for apps without a registry entry. The registry is written directly, not through
     * saveRegistry, so registryVersion does not change.
     */
    private fun setHighWater(appId: String, generation: Long) {
        val reg = registry()
        reg.optJSONObject(appId)?.put("generation", generation) ?: return
        root.mkdirs()
        File(root, "registry.json").writeText(reg.toString(2))
    }

    /**
     * Сохранить снимок состояния сессии (`ctx.checkpoint`).
     * Снимок всегда хранится в памяти; у постоянных сессий он ещё запечатывается ключом
     * хранилища и фоном пишется на диск — на приложение хранится только последний снимок.
     */
    internal fun checkpoint(session: DesktopSession, state: ByteArray) {
        // снимки больше 64 КБ не сохраняются
        if (state.size > 65536) return
        // The generation is incremented only after the 65,536-byte size check passes, so rejected
        // states do not use up numbers.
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
        // Memory always holds the latest checkpoint, whatever the session type.
        memoryCheckpoints[session.appId] = snap

        if (session.sessionType == SessionType.PERSISTENT) {
            // отметка поколения ставится сразу, до фоновой записи на диск
            val generation = snap.generation
            setHighWater(session.appId, generation)
            // The checkpoint is sealed on the calling thread; only finished bytes go to the io
            // task.
            val sealed = vault.seal(snap.toJson().toByteArray(Charsets.UTF_8))
            val appId = session.appId
            io.execute { runCatching {
                sessionsDir.mkdirs()
                // запись через временный файл и переименование
                val tmp = File(sessionsDir, "$appId.bin.tmp")
                tmp.writeBytes(sealed)
                val file = checkpointFile(appId)
                // Same fallback as saveRegistry: if the rename cannot replace the old file, that
                // file is deleted and the rename is tried again.
                if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
            } }
        }
    }

    /** Удалить снимок приложения из памяти и (фоном) с диска. */
    private fun dropCheckpoint(appId: String) {
        // Memory is cleared at once; the file is deleted once earlier queued writes have run, so a
        // pending checkpoint write cannot bring it back.
        memoryCheckpoints.remove(appId)
        io.execute { runCatching { checkpointFile(appId).delete() } }
    }

    /** Снимок подходит этому приложению, этому издателю и не старше уже одобренного. */
    fun checkpointOf(app: DesktopApp): SessionCheckpoint? {
        // сначала снимок в памяти, иначе — запечатанный файл на диске
        val cp = memoryCheckpoints[app.manifest.id] ?: run {
            // When memory has nothing, the sealed file is opened through the vault; a failed open
            // or parse gives null.
            val file = checkpointFile(app.manifest.id)
            if (file.isFile) vault.open(file.readBytes())
                ?.let { SessionCheckpoint.fromJson(String(it, Charsets.UTF_8)) } else null
        } ?: return null
        // CheckpointGuard compares the app id, the publisher and the registry high-water
        // generation. A rejected checkpoint is audited and deleted so it is not offered again.
        val verdict = CheckpointGuard.reject(cp, app.manifest.id, app.publisher,
            highWater(app.manifest.id))
        if (verdict != null) {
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
        // Only STARTING and RUNNING count as live, so the app of a crashed session is still listed
        // as interrupted.
        val live = sessions.filter { it.state == DesktopSession.State.STARTING
            || it.state == DesktopSession.State.RUNNING }.map { it.appId }.toSet()
        // Ids come from memory and from the checkpoint files on disk, without duplicates.
        val ids = (memoryCheckpoints.keys +
                (sessionsDir.listFiles { f -> f.name.endsWith(".bin") }
                    ?.map { it.name.removeSuffix(".bin") } ?: emptyList())).toSet()
        // Uninstalled apps are skipped. checkpointOf may still reject, and then delete, an
        // individual checkpoint.
        val installed = apps().filter { it.installed }.associateBy { it.manifest.id }
        return ids
            .filter { it !in live }
            .mapNotNull { id -> installed[id]?.let { app -> checkpointOf(app)?.let { app to it } } }
    }

    /**
     * Продолжить с последнего снимка: упавшие сессии приложения гасятся, новая
     * запускается из снимка.
     */
    fun recover(app: DesktopApp, dispatch: (Runnable) -> Unit = RecoverDispatch): DesktopSession? {
        // The same blocks as a normal launch apply before the checkpoint is read.
        if (launchBlock(app) != null) return null
        val cp = checkpointOf(app) ?: return null
        // Crashed sessions are shut down by hand rather than through close(), because close()
        // would drop the checkpoint being restored.
        sessions.filter { it.appId == app.manifest.id && it.state == DesktopSession.State.CRASHED }
            .forEach { old ->
                old.cell?.stop()
                old.cell = null
                old.moveTo(SessionState.CLOSING)
                old.moveTo(SessionState.DESTROYED)
            }
        audit(AuditKind.RECOVERED, app.manifest.id, "поколение ${cp.generation}")
        // launch then replaces these destroyed entries in the list with the new session.
        return launch(app, dispatch, checkpoint = cp)
    }

    /**
     * Отказаться от прерванной сессии: снимок удаляется, упавшие сессии приложения закрываются.
     */
    fun discard(appId: String) {
        // The checkpoint is removed before the crashed sessions close, so it is gone however the
        // screen is refreshed.
        dropCheckpoint(appId)
        sessions
            .filter { it.appId == appId && it.state == DesktopSession.State.CRASHED }
            .forEach { close(it) }
        // After the queued delete, so a screen that reloads does not find the snapshot again.
        io.execute { SwingUtilities.invokeLater { registryVersion++ } }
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
            // The invite is remembered and acted on once the session is running.
            session.pendingTogether = true
            return
        }
        // только из работающей сессии без ожидающего запроса
        if (session.state != DesktopSession.State.RUNNING || session.pending != null) return
        // With the network already open the chat link opens directly; otherwise a NETWORK_SESSION
        // request, with id 0 and an empty argument, goes through the normal permission flow.
        if (session.netOpen) DesktopChatNet.open(session)
        else onRequest(session, 0, Capability.NETWORK_SESSION.id, "")
    }

    // ── Периметр ──────────────────────────────────────────────────────────────

    /** Запрос из сессии, дошедший до хоста. */
    internal fun onRequest(session: DesktopSession, id: Int, cap: String, arg: String) {
        // The per-session rate limit is checked before anything else, including background
        // requests.
        if (!session.requests.allow()) {
            deny(session, cap, DenyReason.RATE_LIMITED)
            return
        }
        // фоновые вызовы решаются по WakePolicy, без PolicyEngine
        val bg = session.backgroundTask
        // A background task never prompts: a missing background config, a capability not in the
        // manifest, or a refusal from WakePolicy gives an immediate deny with a reason.
        if (bg != null) {
            val capability = Capability.byId(cap)
            if (capability == null) { deny(session, cap, DenyReason.UNKNOWN); return }
            val config = session.manifest.background
            val why = when {
                config == null -> "фон не объявлен"
                capability !in session.manifest.permissions -> "не объявлено в манифесте"
                else -> WakePolicy.request(config, session.app.granted, capability)
            }
            if (why != null) {
                session.deny(cap, why)
                audit(AuditKind.DENY, session.appId, "${cap.take(40)}: в фоне — $why")
            } else {
                execute(session, capability, arg)
            }
            return
        }
        // Lists what the policy needs: who asks, what the manifest declares, whether a chat is
        // bound, and what this host can serve.
        val request = PolicyRequest(
            appId = session.appId, publisher = session.publisher,
            sessionId = session.sessionId, manifestPermissions = session.manifest.permissions,
            capability = cap, chatBound = session.chat != null, AvailableHere(this),
        )
        // сетевой запрос проверяется по списку хостов манифеста ещё до PolicyEngine
        if (cap == Capability.NETWORK_INTERNET.id &&
            session.manifest.permissions.contains(Capability.NETWORK_INTERNET)) {
            // Any parse failure counts as a denied network request in the accounting, marks the
            // app in netApps and is audited, before PolicyEngine is consulted.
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
        // Allow runs at once, Ask parks the request on the session until answer() is called, and
        // Deny replies with the reason.
        when (decision) {
            is Decision.Allow -> execute(session, decision.grant.capability, arg)
            Decision.Ask -> {
                // решение откладывается до ответа пользователя
                val capability = Capability.byId(cap)!!
                // Holds the request id, capability and argument so that answer() can run it later.
                session.pending = DesktopSession.Pending(id, capability, arg)
            }
            is Decision.Deny -> deny(session, cap, decision.reason)
        }
    }

    /**
     * The cell receives the readable text, while the audit log stores the code with the capability
     * id cut to 40 characters.
     */
    private fun deny(session: DesktopSession, cap: String, reason: DenyReason) {
        session.deny(cap, reason.text)
        audit(AuditKind.DENY, session.appId, cap.take(40) + ": " + reason.code)
    }

    /** Пользователь ответил на запрос разрешения. */
    fun answer(session: DesktopSession, allow: Boolean, scope: GrantScope = GrantScope.ONCE) {
        // The pending request is consumed before anything else, so a second answer finds nothing
        // and returns.
        val pending = session.pending ?: return
        session.pending = null
        if (!allow) { deny(session, pending.capability.id, DenyReason.USER_DENIED); return }
        // ONCE grants nothing lasting, SESSION adds a grant that lives with this session, and
        // ALWAYS saves it in the registry.
        when (scope) {
            GrantScope.ONCE -> audit(AuditKind.GRANT, session.appId,
                pending.capability.id + ": один раз")
            GrantScope.SESSION -> {
                session.grants.add(CapabilityGrant(pending.capability, session.appId, session.publisher,
                    GrantScope.SESSION, session.sessionId))
                audit(AuditKind.GRANT, session.appId, pending.capability.id + ": пока открыто")
            }
            // setGranted also audits and re-registers background work.
            GrantScope.ALWAYS -> setGranted(session.appId, pending.capability, true)
        }
        // The parked request runs with its original argument after the grant is recorded.
        execute(session, pending.capability, pending.argument)
    }

    private fun execute(session: DesktopSession, capability: Capability, arg: String) {
        when (capability) {
            // A failed clipboard write is reported to the cell as busy rather than succeeding
            // silently.
            Capability.CLIPBOARD_WRITE -> if (host.clipboard.write(arg))
                session.deliver("cap", capability.id, "ok")
            else
                session.deny(capability.id, "буфер обмена занят")
            Capability.CLIPBOARD_READ -> session.deliver("cap", capability.id, host.clipboard.read() ?: "")
            Capability.NOTIFICATION_SHOW -> {
                // The toast text is cut to 200 characters, while the system notification gets the
                // full argument.
                session.toast = "${session.manifest.name}: ${arg.take(200)}"
                host.notifications.notify(session.manifest.name, arg)
                session.deliver("cap", capability.id, "ok")
            }
            // An empty argument means any MIME type; the picker opens later through pickFile.
            Capability.FILE_OPEN_SELECTED -> session.fileRequest = arg.trim().ifEmpty { "*/*" }
            Capability.FILE_SAVE_SELECTED -> {
                // An invalid save request is refused now; a valid one waits for saveFile.
                val request = parseSave(arg)
                if (request == null) session.deny(capability.id, "нечего сохранять")
                else session.saveRequest = request
            }
            Capability.MEDIA_PLAY -> playSound(session, arg.trim())
            Capability.NETWORK_INTERNET -> {
                // Network requests only run while safe mode allows networking; a refusal is still
                // counted in the accounting.
                if (safeMode().network) {
                    // The request runs on the gateway pool, and the result comes back through
                    // onCapabilityResult.
                    internet.run(session.appId, session.manifest.networkHosts, arg, ::runOnGateway) { json, reason, blocked ->
                        onCapabilityResult(session, capability, json, reason, blocked)
                    }
                } else {
                    internet.gateway.accounting.denied(session.appId)
                    netApps.add(session.appId)
                    session.deny(capability.id, "Безопасный режим: сеть для приложений выключена")
                }
            }
            Capability.NETWORK_NONE ->
                session.deny(capability.id, "network.none — объявление «сеть не нужна», а не просьба")
            Capability.CHAT_SEND -> DesktopChatNet.chatSend(session, arg)
            Capability.CHAT_READ_CURRENT -> DesktopChatNet.chatRead(session, arg)
            Capability.NETWORK_SESSION -> DesktopChatNet.open(session)
            else -> session.deny(capability.id, "на компьютере пока недоступно")
        }
    }

    /** `s = имя \n тело` или `s = имя \n b64:данные`. */
    fun parseSave(arg: String): DesktopSession.SaveRequest? {
        // Example: "notes.txt\nhello" gives the name notes.txt and the five bytes of hello; text
        // without a newline gives null.
        val nl = arg.indexOf('\n')
        if (nl < 0) return null
        // Path separators, wildcard characters and control characters become "_", so "a/b:c.txt"
        // is saved as "a_b_c.txt". A name that trims to empty falls back to "garrotec.txt".
        val name = arg.substring(0, nl).replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(60)
            .ifEmpty { "garrotec.txt" }
        val rest = arg.substring(nl + 1)
        // The MIME decoder tolerates line breaks in the data, and bad base64 gives null.
        val bytes = if (rest.startsWith("b64:")) {
            runCatching { Base64.getMimeDecoder().decode(rest.substring(4)) }.getOrNull() ?: return null
        } else
            rest.toByteArray()
        // Empty contents, or more than 5,242,880 bytes, give null.
        if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) return null
        return DesktopSession.SaveRequest(name, bytes)
    }

    /** Живой системный пикер. «Выбрать файл» → share в контекст. */
    fun pickFile(session: DesktopSession) {
        // Does nothing unless the cell has an open file request.
        val mime = session.fileRequest ?: return
        fileChosen(session, host.files.open("Файл для «${session.manifest.name}»", mime))
    }

    /** Файл не взят → окно получает ошибку, не вечное ожидание. */
    fun fileChosen(session: DesktopSession, file: PickedFile?) {
        // The request is cleared first, so a cancelled or oversized pick ends the cell's wait.
        session.fileRequest = null
        if (file == null) { session.deny(Capability.FILE_OPEN_SELECTED.id, "файл не выбран"); return }
        // Same 8,388,608-byte limit as package files.
        if (file.bytes.size > 8 * 1024 * 1024) {
            session.deny(Capability.FILE_OPEN_SELECTED.id, "файл больше 8 МБ"); return
        }
        // The file is handed to the cell as a share message, with its name cut to 120 characters.
        session.cell?.send(JSONObject().put("t", "share")
            .put("name", file.name.take(120))
            .put("bytes", Base64.getEncoder().encodeToString(file.bytes)))
    }

    /**
     * Does nothing unless a save request is pending; the request is consumed before the dialog
     * opens.
     */
    fun saveFile(session: DesktopSession) {
        val request = session.saveRequest ?: return
        session.saveRequest = null
        if (host.files.save("Сохранить из «${session.manifest.name}»", request.name, request.bytes))
            session.deliver("cap", Capability.FILE_SAVE_SELECTED.id, "ok")
        else
            session.deny(Capability.FILE_SAVE_SELECTED.id, "место не выбрано или файл не записался")
    }

    /**
     * Any current sound stops first, so an app plays at most one sound at a time.
     */
    private fun playSound(session: DesktopSession, asset: String) {
        session.stopSound()
        // "stop" only stops playback and reports ok.
        if (asset == "stop") { session.deliver("cap", Capability.MEDIA_PLAY.id, "ok"); return }
        // The lookup key is the asset name with any leading assets/ removed.
        val data = session.assets[asset.removePrefix("assets/")]
        if (data == null) { session.deny(Capability.MEDIA_PLAY.id, "в пакете нет $asset"); return }
        if (host.sound.play(data)) {
            session.playing = true
            session.deliver("cap", Capability.MEDIA_PLAY.id, "ok")
        } else
            session.deny(Capability.MEDIA_PLAY.id, "звук не удалось воспроизвести")
    }

    // ---------- каталог ----------

    /** Одно приложение в каталог. Подпись не сошлась → тихо пропускаем. */
    private fun appsAdd(
        reg: JSONObject,
        migrated: Ref.BooleanRef,
        out: LinkedHashMap<String, DesktopApp>,
        bytes: ByteArray,
        builtin: Boolean
    ) {
        // Packages that do not parse are skipped without a log line.
        val garrotecPackage = runCatching { LappPackage.read(bytes) }.getOrNull() ?: return
        val id = garrotecPackage.manifest.id
        // Отпечаток издателя — заодно и миграция старых записей.
        val entry = reg.optJSONObject(id)
        // An entry without a publisher is pinned to the built-in fingerprint, or else to this
        // package's, and the change is flagged for saving.
        if (entry != null && entry.optString("publisher").isBlank()) {
            entry.put("publisher", builtinPackage(id)?.second?.publisherFingerprint
                ?: garrotecPackage.publisherFingerprint)
            migrated.element = true
        }
        val pin = entry?.optString("publisher")?.takeIf { it.isNotBlank() }
        // Файловый пакет с подменным отпечатком — издатель нового
        // приложения, не прежний: не занимает слот и не наследует разрешения и сессии.
        // Вшитое в образ приложение — единственный авторитетный источник, лжи там нет.
        if (!builtin && pin != null && pin != garrotecPackage.publisherFingerprint) return
        // A file package whose fingerprint differs from the built-in package with the same id
        // never enters the catalog.
        if (!builtin && builtinPackage(id)?.second?.publisherFingerprint
                ?.let { it != garrotecPackage.publisherFingerprint } == true) return
        // Закреплённый отпечаток: только издатель своего приложения.
        val recognized = pin == null || pin == garrotecPackage.publisherFingerprint
        // A built-in package whose fingerprint does not match the pin still appears, but with no
        // grants. The session type comes from the registry and falls back to the manifest.
        out[id] = DesktopApp(
            manifest = garrotecPackage.manifest,
            builtin = builtin,
            installed = entry != null,
            trusted = garrotecPackage.trusted,
            publisher = garrotecPackage.publisherFingerprint,
            sessionType = entry?.optString("session")?.let { SessionType.byId(it) }
                ?: garrotecPackage.manifest.session,
            granted = if (recognized)
                entry?.optJSONArray("granted")?.let { array ->
                    (0 until array.length()).mapNotNull { Capability.byId(array.optString(it)) }.toSet()
                } ?: emptySet()
            else emptySet()
        )
    }

    /**
     * The installation may ask for a vault under another directory; only root reuses the shared
     * instance.
     */
    private fun installationVault(dir: File): DesktopVault =
        if (dir == root) vault else DesktopVault(dir)

    private fun isDataFile(file: File): Boolean = file.isFile

    private fun isClosedFor(app: DesktopApp, session: DesktopSession): Boolean =
        session.state == DesktopSession.State.CLOSED && session.appId == app.manifest.id

    /**
     * Forwards the cell's messages to the session unchanged.
     */
    private fun onCellMessage(session: DesktopSession, msg: JSONObject, size: Int) {
        session.onCellMessage(msg, size)
    }

    private fun onCellExit(session: DesktopSession, code: Int, tail: String) {
        // A session already CLOSED records no failure for its cell's exit. An error text already
        // set on the session takes precedence over the generic one.
        if (session.state != DesktopSession.State.CLOSED) {
            session.fail(
                // Exit code 3 means the watchdog stopped a hung cell.
                if (code == 3) {
                    session.error.ifEmpty { "Приложение зависло и остановлено сторожем" }
                } else {
                    // Only the last line of the cell's output tail is appended to the message.
                    session.error.ifEmpty {
                        "Ячейка остановилась (код $code)" +
                            (if (tail.isNotBlank()) ": " + tail.lines().last() else "")
                    }
                }
            )
        }
    }

    /**
     * All network work runs on the two-thread gateway pool.
     */
    private fun runOnGateway(task: Runnable) {
        gatewayPool.execute(task)
    }

    private fun onCapabilityResult(
        session: DesktopSession,
        capability: Capability,
        json: String?,
        reason: String?,
        blocked: Boolean
    ) {
        // The app is marked as a network user before dispatch, so even a refused request shows in
        // the runtime snapshot.
        netApps.add(session.appId)
        // The result reaches the session through its dispatcher. Only requests blocked by the
        // gateway are audited, and every result refreshes the runtime snapshot.
        session.dispatch(Runnable {
            if (json != null) {
                session.deliver("cap", capability.id, json)
            } else {
                if (blocked) {
                    audit(AuditKind.NETWORK_BLOCKED, session.appId, reason ?: "")
                }
                session.deny(capability.id, reason ?: "")
            }
            publishRuntime()
        })
    }
}
