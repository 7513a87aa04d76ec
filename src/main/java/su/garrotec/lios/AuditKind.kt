package su.garrotec.lios

/** Kinds of audit events; written as `name.lowercase()`. */
enum class AuditKind {
    INSTALL,
    UNINSTALL,
    GRANT,
    REVOKE,
    DENY,
    CRASH,
    CELL_KILLED,
    IPC_VIOLATION,
    PACKAGE_REJECTED,
    PUBLISHER_CONFLICT,
    BACKGROUND,
    SAFE_MODE,
    RECOVERED,
    REPAIRED,
    CHECKPOINT_REJECTED,
    NETWORK_BLOCKED,
}
