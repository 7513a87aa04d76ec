package su.garrotec.lios.diagnostics

/**
 * Сводка по устройствам для отчёта. [identity] — только вид ключа личности
 * (software, hardware или none), никогда не сам id.
 */
class DeviceSummary(
    val identity: String,
    val trusted: Int,
    val revoked: Int,
    val protection: String,
)
