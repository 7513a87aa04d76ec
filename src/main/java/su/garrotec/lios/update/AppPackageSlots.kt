package su.garrotec.lios.update

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import su.garrotec.lios.LappPackage

/**
 * Прежняя версия пакета на время пробы обновления: `packages/.slots/<id>.prev`.
 * Не `*.lapp` в `packages/`, чтобы список приложений её не подхватил.
 */
object AppPackageSlots {

    private fun slot(packagesDir: File, appId: String) = File(packagesDir, ".slots/$appId.prev")

    /**
     * Зовётся до записи новых байтов. Если установлена другая версия того же издателя,
     * она копируется в слот и возвращается проба; иначе старый слот удаляется и проба не нужна.
     */
    fun prepare(packagesDir: File, appId: String, pkg: LappPackage): AppTrial? {
        val slot = slot(packagesDir, appId)
        val current = File(packagesDir, "$appId.lapp")
        val old = runCatching { LappPackage.read(current.readBytes()) }.getOrNull()
        if (old == null || old.manifest.id != appId ||
            old.publisherFingerprint != pkg.publisherFingerprint ||
            old.manifest.version == pkg.manifest.version
        ) {
            slot.delete()
            return null
        }
        slot.parentFile.mkdirs()
        current.copyTo(slot, overwrite = true)
        return AppTrial(
            old.manifest.version, pkg.manifest.version,
            old.manifest.securityVersion, pkg.manifest.securityVersion, System.currentTimeMillis(),
        )
    }

    /**
     * Возвращает прежнюю версию на место `<id>.lapp` и убирает слот. null — слота нет
     * или он не годится (другой id или издатель, откат версии безопасности).
     */
    fun restore(packagesDir: File, appId: String, publisher: String, securityHighWater: Long): LappPackage? =
        runCatching {
            val slot = slot(packagesDir, appId)
            val bytes = slot.readBytes()
            val pkg = LappPackage.read(bytes)
            if (pkg.manifest.id != appId || pkg.publisherFingerprint != publisher) return null
            LappPackage.checkSecurityVersion(pkg, securityHighWater)
            val tmp = File(packagesDir, ".slots/$appId.tmp")
            tmp.writeBytes(bytes)
            Files.move(
                tmp.toPath(), File(packagesDir, "$appId.lapp").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
            slot.delete()
            pkg
        }.getOrNull()

    fun forget(packagesDir: File, appId: String) {
        slot(packagesDir, appId).delete()
    }
}
