package su.garrotec.lios.host

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.LappPackage
import su.garrotec.lios.LiosTrust
import su.garrotec.lios.store.StoreInstall
import su.garrotec.lios.update.InstalledBuild
import su.garrotec.lios.update.Slot
import su.garrotec.lios.update.SlotTable
import su.garrotec.lios.update.UpdateEvent
import su.garrotec.lios.update.UpdateException
import su.garrotec.lios.update.UpdateHistory
import su.garrotec.lios.update.UpdateManifest
import su.garrotec.lios.update.TreeHash

/**
 * A/B-слоты программы Link под [root]: `slots.json` (таблица), `history.json` (хроника),
 * папки `A/` и `B/` с распакованными сборками. Новая сборка ставится в неактивный слот
 * на пробу; не подтвердившись за [MAX_TRIES] запуска, она помечается плохой и загрузка
 * возвращается к другому слоту или ко встроенной сборке.
 */
class LinkSlots(val root: File, private val build: InstalledBuild) {

    /** Выбор загрузки: null — запускать встроенную сборку. */
    data class Boot(val slot: Slot?)

    private val tableFile get() = File(root, "slots.json")
    private val historyFile get() = File(root, "history.json")

    fun table(): SlotTable = SlotTable.fromJson(tableFile.takeIf { it.isFile }?.readText())

    fun history(): UpdateHistory = UpdateHistory.fromJson(historyFile.takeIf { it.isFile }?.readText())

    /**
     * Выбирает слот для запуска и считает попытку. Проба, не ставшая здоровой за [MAX_TRIES]
     * запуска, становится плохой (rollback), и грузится другой здоровый слот, если он есть.
     */
    @Synchronized
    fun boot(now: Long = System.currentTimeMillis()): Boot {
        var t = table()
        var slot = t.boot ?: return Boot(null)
        var e = t[slot]
        if (e != null && e.state == SlotTable.State.TRIAL && e.tries >= MAX_TRIES) {
            t = t.with(slot, e.copy(state = SlotTable.State.BAD))
            log(now, "rollback", e.version, "не подтвердилась за $MAX_TRIES запуска")
            val other = t[slot.other]
            if (other == null || other.state != SlotTable.State.HEALTHY) {
                save(t.boot(null))
                return Boot(null)
            }
            slot = slot.other
            e = other
            t = t.boot(slot)
        }
        if (e == null || e.state == SlotTable.State.BAD || e.securityVersion < build.securityVersion) {
            save(t)
            return Boot(null)
        }
        save(t.with(slot, e.copy(tries = e.tries + 1)))
        log(now, "boot", e.version, slot.name)
        return Boot(slot)
    }

    /** Исполняемый файл слота; null, если его нет или путь уводит из слота. */
    fun executable(slot: Slot): File? {
        val e = table()[slot] ?: return null
        val dir = File(root, slot.name).canonicalFile
        val f = File(dir, e.entry).canonicalFile
        if (!f.path.startsWith(dir.path + File.separator) || !f.isFile) return null
        // В zip нет прав доступа: точку запуска делаем исполняемой сами.
        f.setExecutable(true)
        return f
    }

    /** Запущенный слот проработал проверку здоровья: проба подтверждена. */
    @Synchronized
    fun healthy(slot: Slot, now: Long = System.currentTimeMillis()) {
        val t = table()
        val e = t[slot] ?: return
        save(t.with(slot, e.copy(state = SlotTable.State.HEALTHY, tries = 0)))
        log(now, "healthy", e.version, slot.name)
    }

    /**
     * Берёт выпуск из [source], проверяет его по правилам [UpdateManifest] (подпись из [trusted],
     * продукт, система, версия безопасности, размер, sha256 архива и хэш дерева) и ставит
     * в неактивный слот на пробу; загрузится он при следующем запуске. Возвращает фразу для экрана.
     */
    @Synchronized
    fun install(
        source: UpdateSource,
        trusted: Set<String> = LiosTrust.PUBLISHERS,
        now: Long = System.currentTimeMillis(),
    ): String {
        val m = UpdateManifest.verify(source.manifest(), trusted, now)
        if (m.product != build.product) throw UpdateException("Обновление для другой программы: ${m.product}")
        if (m.platform != build.platform) throw UpdateException("Обновление для другой системы: ${m.platform}")
        val t = table()
        val active = t.boot?.let { t[it] }?.takeIf { it.state != SlotTable.State.BAD }
        val floor = maxOf(build.securityVersion, active?.securityVersion ?: 0L)
        if (m.securityVersion < floor) {
            throw UpdateException("Версия безопасности ${m.securityVersion} ниже установленной $floor — откат не принимается")
        }
        val current = active?.version?.takeIf { StoreInstall.compareVersions(it, build.version) > 0 } ?: build.version
        if (StoreInstall.compareVersions(m.version, current) <= 0) return "Установлена последняя версия $current"

        val target = t.boot?.other ?: Slot.A
        root.mkdirs()
        val zip = File(root, "download.zip")
        val fresh = File(root, "${target.name}.new")
        try {
            download(source, m, zip)
            fresh.deleteRecursively()
            unzip(zip, fresh)
            if (TreeHash.of(TreeHash.files(fresh)) != m.treeSha256) throw UpdateException("Файлы обновления не сошлись с манифестом")
            if (!File(fresh, m.entry).isFile) throw UpdateException("В обновлении нет ${m.entry}")
            val dir = File(root, target.name)
            dir.deleteRecursively()
            Files.move(fresh.toPath(), dir.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally {
            zip.delete()
            fresh.deleteRecursively()
        }
        val entry = SlotTable.Entry(m.version, m.securityVersion, m.entry, m.treeSha256, SlotTable.State.TRIAL, 0, now)
        save(t.with(target, entry).boot(target))
        log(now, "install", m.version, target.name)
        return "Обновление ${m.version} установлено — оно запустится при следующем старте"
    }

    /** Архив не длиннее [UpdateManifest.size] и с его sha256. */
    private fun download(source: UpdateSource, m: UpdateManifest, to: File) {
        val md = MessageDigest.getInstance("SHA-256")
        var total = 0L
        source.archive(m.file).use { input ->
            to.outputStream().use { out ->
                val b = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(b)
                    if (n < 0) break
                    total += n
                    if (total > m.size) throw UpdateException("Архив обновления больше заявленного")
                    md.update(b, 0, n)
                    out.write(b, 0, n)
                }
            }
        }
        if (total != m.size || LappPackage.hex(md.digest()) != m.sha256) {
            throw UpdateException("Архив обновления не сошёлся с манифестом")
        }
    }

    private fun unzip(zip: File, dir: File) {
        val base = dir.canonicalFile
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                val f = File(base, e.name).canonicalFile
                if (e.name.contains('\\') || !f.path.startsWith(base.path + File.separator)) {
                    throw UpdateException("Неверный путь в архиве обновления")
                }
                if (e.isDirectory) {
                    f.mkdirs()
                } else {
                    f.parentFile.mkdirs()
                    f.outputStream().use { zis.copyTo(it) }
                }
            }
        }
    }

    private fun save(t: SlotTable) = write(tableFile, t.toJson())

    private fun log(now: Long, kind: String, version: String, detail: String) =
        write(historyFile, history().add(UpdateEvent(now, kind, version, detail)).toJson())

    private fun write(f: File, text: String) = writeAtomically(f, text.toByteArray(Charsets.UTF_8))

    companion object {
        /** Столько запусков проба может не подтвердиться. */
        const val MAX_TRIES = 3

        fun defaultRoot(): File = File(System.getProperty("user.home"), ".garrotec/link/update")

        /** Система и архитектура: linux-x64, linux-arm64, windows-x64, macos-x64, macos-arm64. */
        fun platform(): String {
            val os = when {
                DesktopVault.isWindows() -> "windows"
                DesktopVault.isMac() -> "macos"
                else -> "linux"
            }
            val arch = when (val a = System.getProperty("os.arch").orEmpty().lowercase()) {
                "amd64", "x86_64" -> "x64"
                "aarch64", "arm64" -> "arm64"
                else -> a.replace(Regex("[^a-z0-9]"), "").ifEmpty { "unknown" }
            }
            return "$os-$arch"
        }
    }
}
