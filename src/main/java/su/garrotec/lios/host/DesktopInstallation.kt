/*
 * Reads and repairs a LiOS installation laid out under one root directory: safe-mode.json, the
 * sealed crashes.bin and audit.bin, runtime.json, packages/, data/ and quarantine/index.json.
 * Package verdicts are gathered through packages() and PackageCheck and fed into Doctor checks, a
 * repair plan or a diagnostic report. apply() carries out a confirmed plan by moving files into
 * quarantine and rewriting the index. Writes go through writeAtomically, and the writing methods
 * are synchronized on the instance, so they do not interleave with one another. Each sealed file
 * is opened with the vault built for the directory it lives in.
 */
package su.garrotec.lios.host

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.link.device.DeviceStore
import su.garrotec.lios.AuditEvent
import su.garrotec.lios.AuditLog
import su.garrotec.lios.LappPackage
import su.garrotec.lios.diagnostics.AppVerdict
import su.garrotec.lios.diagnostics.AppVerdictKind
import su.garrotec.lios.diagnostics.CheckResult
import su.garrotec.lios.diagnostics.CrashLog
import su.garrotec.lios.diagnostics.CrashReport
import su.garrotec.lios.diagnostics.DeviceSummary
import su.garrotec.lios.diagnostics.DiagnosticReport
import su.garrotec.lios.diagnostics.Doctor
import su.garrotec.lios.diagnostics.DoctorReport
import su.garrotec.lios.diagnostics.InstalledPackage
import su.garrotec.lios.diagnostics.PackageCheck
import su.garrotec.lios.diagnostics.RepairHint
import su.garrotec.lios.diagnostics.RuntimeSnapshot
import su.garrotec.lios.recovery.RepairAction
import su.garrotec.lios.recovery.RepairPlan
import su.garrotec.lios.recovery.SafeMode

/**
 * Установка LiOS на диске под [root] глазами диагностики и ремонта: безопасный режим,
 * журнал сбоев, снимок рантайма, Doctor, план ремонта с карантином и отчёт.
 * Устройства ([devicesRoot]) только читаются для сводки отчёта.
 */
class DesktopInstallation(
    val root: File,
    val devicesRoot: File,
    private val builtinSource: (String) -> ByteArray?,
    private val vault: (File) -> DesktopVault,
) {
    /**
     * These are getters, so each use builds a fresh File from root instead of holding one.
     */
    private val packagesDir get() = File(root, "packages")
    private val dataDir get() = File(root, "data")
    private val quarantineDir get() = File(root, "quarantine")
    private val indexFile get() = File(quarantineDir, "index.json")

    fun safeMode(): SafeMode = SafeMode.fromJson(text(File(root, "safe-mode.json")))

    @Synchronized
    fun setSafeMode(enabled: Boolean, reason: String) {
        // The reason is capped at 160 characters and dropped when safe mode is turned off, so a
        // disabled mode never carries an old reason; the timestamp marks the last switch.
        val mode = SafeMode(enabled, System.currentTimeMillis(), if (enabled) reason.take(160) else "")
        writeAtomically(File(root, "safe-mode.json"), mode.toJson().toByteArray(Charsets.UTF_8))
    }

    /** Сбой — в начало журнала; текст сырой, поэтому журнал запечатан. */
    @Synchronized
    fun recordCrash(report: CrashReport) {
        // This reads, changes and writes back the whole log. The new report goes first and
        // CrashLog keeps only the newest MAX entries; synchronization keeps two concurrent crashes
        // from dropping one.
        val log = crashLog().add(report)
        // The log is stored as the vault's sealed bytes rather than as plain JSON.
        writeAtomically(File(root, "crashes.bin"), vault(root).seal(log.toJson().toByteArray(Charsets.UTF_8)))
    }

    /**
     * A missing file, a vault that returns null, or any read or parse error yields an empty log
     * instead of an exception.
     */
    fun crashLog(): CrashLog = runCatching {
        File(root, "crashes.bin").takeIf { it.isFile }
            ?.let { vault(root).open(it.readBytes()) }
            ?.let { CrashLog.fromJson(String(it, Charsets.UTF_8)) }
    }.getOrNull() ?: CrashLog()

    @Synchronized
    fun writeRuntime(snapshot: RuntimeSnapshot) {
        // Replaces runtime.json whole with the latest snapshot, which report() later reads back.
        writeAtomically(File(root, "runtime.json"), snapshot.toJson().toByteArray(Charsets.UTF_8))
    }

    /**
     * Reads and verifies every package afresh on each call, whereas report() passes in verdicts it
     * has already computed.
     */
    fun doctor(): DoctorReport = doctor { packages().map(PackageCheck::verify) }

    /** [verdicts] зовётся внутри проверки, чтобы её сбой стал результатом, а не исключением. */
    private fun doctor(verdicts: () -> List<AppVerdict>): DoctorReport = Doctor()
        .check("App signatures") { PackageCheck.summary(verdicts()) }
        .check("App data") {
            // The same scan feeds repairPlan, so each file named here is one the plan will offer
            // to quarantine.
            val bad = unreadableData()
            if (bad.isEmpty()) CheckResult.pass("App data", "данные приложений открываются")
            else CheckResult.fail("App data", "не открываются: ${bad.joinToString()}", RepairHint.DATA)
        }
        .check("Safe mode") {
            val mode = safeMode()
            // Safe mode only ever warns, never fails, so it carries no repair hint; the reason is
            // appended only when it is not blank.
            if (mode.enabled) CheckResult.warn("Safe mode", "включён" + if (mode.reason.isBlank()) "" else ": ${mode.reason}")
            else CheckResult.pass("Safe mode", "выключен")
        }
        .run()

    /**
     * Повреждённый, чужой или откатанный пакет: встроенное приложение возвращается к своей
     * сборке, остальные — в карантин; пропавший пакет отмечается карантином; файл данных,
     * который не открывается, — в карантин.
     */
    fun repairPlan(): RepairPlan {
        val actions = ArrayList<RepairAction>()
        // Packages are verified again here, so the plan reflects the disk at call time rather than
        // an earlier Doctor run.
        for (p in packages()) {
            val v = PackageCheck.verify(p)
            when (v.kind) {
                // Damaged packages get an action only while their bytes are still on disk.
                // Built-ins are marked for restore, and others are quarantined with the verdict
                // title as the reason.
                AppVerdictKind.BROKEN, AppVerdictKind.PUBLISHER_MISMATCH, AppVerdictKind.ROLLBACK ->
                    if (p.bytes != null) {
                        actions += if (p.builtin) RepairAction.RestoreBuiltin(p.id)
                        else RepairAction.QuarantinePackage(p.id, v.kind.title)
                    }
                // A missing package has no file to move, since move() skips absent files; the step
                // only records the id in the quarantine index.
                AppVerdictKind.MISSING -> actions += RepairAction.QuarantinePackage(p.id, "пакет пропал")
                else -> {}
            }
        }
        // Each unreadable data file becomes its own step, placed after all package steps.
        unreadableData().forEach { actions += RepairAction.QuarantineFile(it) }
        return RepairPlan(actions)
    }

    /** Применяет [plan], только если пользователь подтвердил. Строка на шаг: «✓ …» или «✗ …: причина». */
    @Synchronized
    fun apply(plan: RepairPlan, confirmed: Boolean): List<String> {
        // An unconfirmed call does nothing and returns an empty list.
        if (!confirmed) return emptyList()
        // Steps run independently. A failure becomes a ✗ line and the remaining steps still run,
        // so the result has one line per action, in plan order.
        return plan.actions.map { a ->
            runCatching { apply(a) }.fold(
                onSuccess = { "✓ ${a.title}" },
                onFailure = { "✗ ${a.title}: ${it.message ?: it.javaClass.simpleName}" },
            )
        }
    }

    /** Встроенные приложения и пакеты, что ещё лежат в `packages/`. */
    fun installedIds(): Set<String> =
        builtins().keys + (packagesDir.listFiles { f -> f.name.endsWith(".lapp") }
            ?.map { it.name.removeSuffix(".lapp") } ?: emptyList())

    /** Отчёт диагностики; свободный текст в нём чистит [su.garrotec.lios.diagnostics.Redactor]. */
    fun report(): String {
        // Verdicts are computed once and reused for both the Doctor run and the app list, so both
        // parts of the report agree and packages are read only once.
        val verdicts = packages().map(PackageCheck::verify)
        // Data size sums every file under data/<id>, so an app with no directory counts 0. known
        // holds the user name and, if the lookup succeeds, the host name; a failed lookup simply
        // leaves it out.
        return DiagnosticReport(
            platform = "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                "(${System.getProperty("os.arch")}), Java ${System.getProperty("java.version")}",
            doctor = doctor { verdicts },
            safeMode = safeMode(),
            apps = verdicts,
            dataBytes = verdicts.associate { v ->
                v.id to (File(dataDir, v.id).walk().filter { it.isFile }.sumOf { it.length() })
            },
            runtime = RuntimeSnapshot.fromJson(text(File(root, "runtime.json"))),
            crashes = crashLog().reports(),
            audit = audit(),
            devices = devices(),
            known = listOfNotNull(
                System.getProperty("user.name"),
                runCatching { java.net.InetAddress.getLocalHost().hostName }.getOrNull(),
            ),
        ).toJson()
    }

    // ── внутреннее ──────────────────────────────────────────────

    /** Встроенные пакеты: id → отпечаток издателя. */
    private fun builtins(): Map<String, String> =
        (builtinSource("index.txt")?.toString(Charsets.UTF_8)?.lines() ?: emptyList())
            .map { it.trim() }.filter { it.endsWith(".lapp") }
            .mapNotNull { name ->
                builtinSource(name)?.let { b -> runCatching { LappPackage.read(b) }.getOrNull() }
            }
            .associate { it.manifest.id to it.publisherFingerprint }

    /**
     * A missing, unreadable or malformed file becomes an empty object, because the null from
     * text() fails inside runCatching.
     */
    private fun json(f: File): JSONObject = runCatching { JSONObject(text(f)!!) }.getOrDefault(JSONObject())

    /**
     * The index is normalised so that packages and files always exist, letting apply() call
     * getJSONObject and getJSONArray without checks.
     */
    private fun index(): JSONObject = json(indexFile).also {
        if (it.optJSONObject("packages") == null) it.put("packages", JSONObject())
        if (it.optJSONArray("files") == null) it.put("files", JSONArray())
    }

    /** Все известные пакеты: реестр, `packages/`, встроенные и карантин. */
    private fun packages(): List<InstalledPackage> {
        val registry = json(File(root, "registry.json"))
        val security = json(File(root, "security.json"))
        val quarantined = index().getJSONObject("packages")
        val builtins = builtins()
        val onDisk = packagesDir.listFiles { f -> f.name.endsWith(".lapp") }?.map { it.name.removeSuffix(".lapp") }
        // The ids are the union of the registry, packages/, the built-ins and the quarantine
        // index, so an id known to just one source still gets a verdict; a missing packages/
        // directory adds nothing.
        val ids = registry.keySet() + onDisk.orEmpty() + builtins.keys + quarantined.keySet()
        // Sorting keeps reports and plans in a stable order. bytes is null when packages/<id>.lapp
        // is absent, a blank recorded publisher counts as none, and an absent security entry gives
        // 0.
        return ids.sorted().map { id ->
            InstalledPackage(
                id = id,
                bytes = File(packagesDir, "$id.lapp").takeIf { it.isFile }?.readBytes(),
                builtin = id in builtins,
                quarantined = quarantined.optJSONObject(id)?.optString("reason"),
                bundledPublisher = builtins[id],
                recordedPublisher = registry.optJSONObject(id)?.optString("publisher")?.takeIf { it.isNotBlank() },
                securityHighWater = security.optLong(id),
            )
        }
    }

    /** Файлы данных (`data/<id>/kv.bin`, `.bin` в `data/<id>/files/`), которые хранилище не открывает. */
    private fun unreadableData(): List<String> {
        // Without a data directory there is nothing to check.
        val apps = dataDir.listFiles { f -> f.isDirectory } ?: return emptyList()
        val v = vault(root)
        return apps.sortedBy { it.name }.flatMap { app ->
            val files = listOfNotNull(File(app, "kv.bin").takeIf { it.isFile }) +
                (File(app, "files").listFiles { f -> f.isFile && f.name.endsWith(".bin") }?.sortedBy { it.name } ?: emptyList())
            // A file counts as unreadable when opening throws or returns null. Its path is given
            // relative to root with forward slashes, for example data/notes/files/a.bin, which is
            // the form QuarantineFile resolves against root.
            files.filter { f -> runCatching { v.open(f.readBytes()) }.getOrNull() == null }
                .map { it.relativeTo(root).invariantSeparatorsPath }
        }
    }

    private fun apply(a: RepairAction) {
        val now = System.currentTimeMillis()
        // The index is loaded before the step and written only after it succeeds, so a step that
        // throws before the write leaves index.json unchanged.
        val index = index()
        when (a) {
            is RepairAction.QuarantinePackage -> {
                // If the package file is already gone the move does nothing, but the index entry
                // is still written.
                move(File(packagesDir, "${a.appId}.lapp"), File(quarantineDir, "packages/${a.appId}.lapp"))
                index.getJSONObject("packages").put(a.appId, JSONObject().put("reason", a.reason).put("at", now))
            }
            is RepairAction.RestoreBuiltin -> {
                val disk = File(packagesDir, "${a.appId}.lapp")
                // This step only moves the disk copy into quarantine and records the reason;
                // nothing is copied from the built-in source here.
                if (!disk.isFile) throw IllegalStateException("копии на диске нет")
                move(disk, File(quarantineDir, "packages/${a.appId}.lapp"))
                index.getJSONObject("packages")
                    .put(a.appId, JSONObject().put("reason", "заменён встроенной версией").put("at", now))
            }
            is RepairAction.QuarantineFile -> {
                val base = root.canonicalFile
                val f = File(base, a.path).canonicalFile
                // Both paths are canonicalised, so .. or links in a.path cannot resolve outside
                // root. The appended separator stops a sibling such as root-other from passing the
                // prefix test.
                if (!f.path.startsWith(base.path + File.separator) || !f.isFile) {
                    throw IllegalStateException("файла нет")
                }
                // The quarantined copy keeps its relative path under quarantine/files, so equal
                // file names in different apps do not collide.
                move(f, File(quarantineDir, "files/${a.path}"))
                index.getJSONArray("files").put(JSONObject().put("path", a.path).put("at", now))
            }
        }
        // An atomic write leaves either the old index or the new one, never a partial file.
        writeAtomically(indexFile, index.toString().toByteArray(Charsets.UTF_8))
    }

    /** Перенос в карантин; пропавший файл переносить нечего. */
    private fun move(from: File, to: File) {
        if (!from.isFile) return
        to.parentFile.mkdirs()
        // REPLACE_EXISTING overwrites an earlier quarantined copy with the same name.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /** Журнал аудита, свежие сверху; не открылся — пусто. */
    private fun audit(): List<AuditEvent> = runCatching {
        val f = File(root, "audit.bin").takeIf { it.isFile } ?: return emptyList()
        // A vault that returns null gives an empty list, and any parse error falls through to the
        // same empty default.
        val text = vault(root).open(f.readBytes()) ?: return emptyList()
        AuditLog().apply { load(String(text, Charsets.UTF_8)) }.events()
    }.getOrDefault(emptyList())

    /**
     * Сводка устройств. Хранилище устройств открывается, только если `trusted.bin` есть,
     * чтобы выгрузка отчёта не создала там ключ.
     */
    private fun devices(): DeviceSummary? {
        if (!devicesRoot.isDirectory) return null
        // The identity kind is judged from files alone: identity.bin means a software key, and any
        // entry in keys/ means hardware.
        val identity = when {
            File(devicesRoot, "identity.bin").isFile -> "software"
            File(devicesRoot, "keys").listFiles()?.isNotEmpty() == true -> "hardware"
            else -> "none"
        }
        // Without trusted.bin the counts are zero, protection is empty, and no vault is built for
        // the devices directory.
        val trusted = File(devicesRoot, "trusted.bin").takeIf { it.isFile } ?: return DeviceSummary(identity, 0, 0, "")
        val v = vault(devicesRoot)
        val all = DeviceStore(v.open(trusted.readBytes())?.toString(Charsets.UTF_8)).all()
        // Entries with revokedAt set count as revoked and the rest as trusted; for example, 5
        // devices with 2 revoked give 3 trusted and 2 revoked.
        val revoked = all.count { it.revokedAt != null }
        return DeviceSummary(identity, all.size - revoked, revoked, v.protection)
    }

    /**
     * A missing or unreadable file reads as null, which the fromJson parsers receive directly.
     */
    private fun text(f: File): String? = runCatching { f.takeIf { it.isFile }?.readText() }.getOrNull()
}

/** Атомарная запись: временный файл рядом и переименование. */
internal fun writeAtomically(f: File, bytes: ByteArray) {
    f.parentFile.mkdirs()
    // The temp file sits in the same directory, so the atomic rename stays on one file system and
    // readers see either the old content or the complete new content.
    val tmp = File(f.parentFile, f.name + ".tmp")
    tmp.writeBytes(bytes)
    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}
