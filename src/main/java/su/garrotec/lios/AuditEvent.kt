package su.garrotec.lios

/** One audit entry; [at] is wall-clock ms, [appId] is empty for events of LiOS itself. */
data class AuditEvent(
    val at: Long,
    val kind: AuditKind,
    val appId: String,
    val detail: String,
)
