package su.garrotec.lios.diagnostics

/**
 * Установленный пакет глазами [PackageCheck]: байты с диска (null — их нет), встроен ли он,
 * причина карантина, закреплённый издатель (встроенной сборки и записанный при установке)
 * и наибольшая виденная версия безопасности.
 */
class InstalledPackage(
    val id: String,
    val bytes: ByteArray?,
    val builtin: Boolean,
    val quarantined: String?,
    val bundledPublisher: String?,
    val recordedPublisher: String?,
    val securityHighWater: Long,
)
