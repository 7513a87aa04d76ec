package su.garrotec.lios.store

/** Что сделает установка записи каталога. */
enum class PlanKind {
    INSTALL,
    UPDATE,
    CURRENT,
    OLDER,
    CONFLICT,
    BLOCKED,
}
