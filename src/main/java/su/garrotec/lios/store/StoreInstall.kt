package su.garrotec.lios.store

import su.garrotec.lios.Capability

/** Сравнение версий и план установки записи каталога. */
object StoreInstall {

    /**
     * Сравнивает версии из чисел через точку, часть за частью; недостающая часть — 0
     * ("3.0" == "3.0.0"), нечисловая — тоже 0. Никогда не бросает.
     */
    fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.trim().toLongOrNull() ?: 0L }
        val y = b.split('.').map { it.trim().toLongOrNull() ?: 0L }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = (x.getOrElse(i) { 0L }).compareTo(y.getOrElse(i) { 0L })
            if (c != 0) return c
        }
        return 0
    }

    /**
     * Что сделает установка [entry] поверх [installed]: откат версии безопасности ниже
     * [highWater] или установленной — BLOCKED; чужой издатель — CONFLICT;
     * иначе по версии. [InstallPlan.added] — новые разрешения.
     */
    fun plan(entry: StoreEntry, installed: InstalledApp?, highWater: Long): InstallPlan {
        val floor = maxOf(highWater, installed?.securityVersion ?: 0L)
        if (entry.securityVersion < floor) {
            return InstallPlan(
                PlanKind.BLOCKED,
                reason = "Версия безопасности ${entry.securityVersion} ниже уже виденной $floor — откат не принимается",
            )
        }
        val wanted = entry.permissions.mapNotNull { Capability.byId(it) }.toSet()
        if (installed == null) return InstallPlan(PlanKind.INSTALL, wanted)
        if (installed.publisher != entry.publisher) {
            return InstallPlan(PlanKind.CONFLICT, reason = "«${entry.name}» уже установлено от другого издателя")
        }
        val c = compareVersions(entry.version, installed.version)
        val kind = if (c > 0) PlanKind.UPDATE else if (c == 0) PlanKind.CURRENT else PlanKind.OLDER
        return InstallPlan(kind, wanted - installed.permissions)
    }
}
