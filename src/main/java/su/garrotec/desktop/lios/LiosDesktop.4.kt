package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import su.garrotec.lios.AuditKind
import su.garrotec.lios.LappPackage
import su.garrotec.lios.SessionCheckpoint
import su.garrotec.lios.diagnostics.CrashReport
import su.garrotec.lios.network.InternetBroker
import su.garrotec.lios.update.AppPackageSlots
import su.garrotec.lios.update.AppSlots
import su.garrotec.lios.update.TrialVerdict

object LiosDesktop {
    private var root = File(System.getProperty("user.home"), ".garrotec/lios")

    private val internet = InternetBroker()

    private val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    private val memoryCheckpoints = ConcurrentHashMap<String, SessionCheckpoint>()

    private val io = java.util.concurrent.Executors
        .newSingleThreadExecutor { r -> Thread(r, "lios-io").apply { isDaemon = true } }

    /** Приложения, чей сетевой учёт попадает в снимок вместе с живыми ячейками. */
    private val netApps = ConcurrentHashMap.newKeySet<String>()

    /** Сбой ячейки во время пробы обновления: откат, сохранение версии или сброс пробы. */
    internal fun onCellCrashed(appId: String) {
        // Crashes outside an update trial change nothing here.
        val trial = trialOf(appId) ?: return
        val app = apps().firstOrNull { it.manifest.id == appId }
        val name = app?.manifest?.name ?: appId
        val verdict = AppSlots.onCrash(trial)
        when (verdict) {
            TrialVerdict.ROLLBACK -> {
                val publisher = registry().optJSONObject(appId)?.optString("publisher").orEmpty()
                // If restore returns null, the trial is still cleared, but nothing is audited and
                // the registry version stays the same.
                val back = AppPackageSlots.restore(packagesDir, appId, publisher, securityHighWater(appId))
                setTrial(appId, null)
                if (back != null) {
                    audit(AuditKind.RECOVERED, appId,
                        "обновление ${trial.toVersion} упало — возвращена ${trial.fromVersion}")
                    updateNotice = AppSlots.message(trial, name, verdict)
                    registryVersion++
                }
            }
            // The new version stays installed and only the trial is dropped.
            TrialVerdict.KEEP_SECURITY -> {
                setTrial(appId, null)
                audit(AuditKind.CRASH, appId,
                    "обновление ${trial.toVersion} упало; ${trial.fromVersion} не возвращена — заплатка безопасности")
                updateNotice = AppSlots.message(trial, name, verdict)
            }
            // An expired trial is dropped without an audit entry or notice.
            TrialVerdict.EXPIRED -> setTrial(appId, null)
        }
    }

    // ── Аварии и диагностика ─────────────────────────────────

    /** Сбой ячейки: отчёт записывается в io-потоке. */
    internal fun recordCrash(report: CrashReport) {
        // Write errors are swallowed, and the counter changes at once, before the report reaches
        // disk.
        io.execute { runCatching { installation.recordCrash(report) } }
        diagnosticsVersion++
    }

    fun crashes(): List<CrashReport> { return installation.crashLog().reports() }

    /** Пишет снимок работающих ячеек, сетевого учёта и прерванных сессий. */
    fun publishRuntime() {
        // Closed sessions are left out of the snapshot.
        val cells = sessions.filter { it.state != DesktopSession.State.CLOSED }.map {
            su.garrotec.lios.diagnostics.CellSnapshot(
                appId = it.appId,
                appName = it.manifest.name,
                state = it.state.name,
                sandbox = it.sessionType.id,
                startedAtMillis = it.startedAt,
                // У упавшей ячейки процесса уже нет.
                pid = if (it.state == DesktopSession.State.CRASHED) 0L else it.pid,
                cpuPercent = it.cpuPercent,
                memoryKb = it.memoryBytes / 1024L,
                checkpointReady = memoryCheckpoints.containsKey(it.appId) ||
                    checkpointFile(it.appId).isFile,
            )
        }
        // Crashed cells count as not live, so their saved state is listed as interrupted along
        // with files from earlier runs.
        val live = cells.filter { it.state != "CRASHED" }.map { it.appId }.toSet()
        // Interrupted ids are the .bin files on disk plus in-memory checkpoints, minus live cells;
        // a missing sessions directory gives an empty list.
        val leftovers = (sessionsDir.listFiles { f -> f.name.endsWith(".bin") }
            ?.map { it.name.removeSuffix(".bin") } ?: emptyList<String>())
            .plus(memoryCheckpoints.keys).toSet() - live

        // Сетевой учёт — только по приложениям, которые обращались к сети.
        val connected = cells.map { it.appId }.plus(netApps).toSet()
        // Apps in netApps are included even without an open cell; entries with zero requests and
        // zero denials are dropped.
        val traffic = connected.associateWith { internet.gateway.accounting.of(it) }
            .filterValues { it.requests > 0 || it.denied > 0 }
        val snapshot = su.garrotec.lios.diagnostics.RuntimeSnapshot(
            supervisorPid = ProcessHandle.current().pid(),
            startedAtMillis = System.currentTimeMillis(),
            cells = cells,
            traffic = traffic,
            interruptedIds = leftovers.sorted(),
        )
        // Запись на диск — в io-потоке.
        val target = installation
        // The single io thread writes snapshots in the order they were published; write errors are
        // ignored.
        io.execute { runCatching { target.writeRuntime(snapshot) } }
    }

    fun doctor(): su.garrotec.lios.diagnostics.DoctorReport = installation.doctor()

    fun repairPlan(): su.garrotec.lios.recovery.RepairPlan = installation.repairPlan()

    /** Закрывает ячейки, затронутые планом, применяет его и возвращает строки отчёта. */
    fun repair(plan: su.garrotec.lios.recovery.RepairPlan): List<String> {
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
        // Cells are closed before the plan runs, so no open cell is using a package or file that
        // the plan moves.
        closing.forEach { close(it) }

        val results = installation.apply(plan, confirmed = true)
        // Чекпойнты в памяти остаются только у установленных приложений.
        memoryCheckpoints.keys.retainAll(installation.installedIds())

        // Only result lines starting with ✓ count as successful steps.
        val applied = results.count { it.startsWith("✓") }
        audit(su.garrotec.lios.AuditKind.REPAIRED, "",
            "шагов ${results.size}, удачно $applied")
        registryVersion++
        diagnosticsVersion++
        publishRuntime()
        return results
    }

    fun exportReport(file: File) { file.writeText(installation.report()) }

    private fun dataDir(appId: String) = File(root, "data/$appId")

    // Имя файла — первые 40 hex-символов SHA-256 от пути.
    private fun fileFor(appId: String, path: String) =
        File(dataDir(appId), "files/${LappPackage.hex(LappPackage.sha256(path.toByteArray())).take(40)}.bin")
}
