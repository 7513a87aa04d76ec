package su.garrotec.lios.update

/** Установленная сборка: те же поля, что у [UpdateManifest]. */
data class InstalledBuild(
    val product: String,
    val platform: String,
    val version: String,
    val securityVersion: Long,
)
