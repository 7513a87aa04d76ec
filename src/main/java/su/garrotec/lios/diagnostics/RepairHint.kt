package su.garrotec.lios.diagnostics

/** Что чинить, если проверка не прошла: пакеты приложений или их данные. */
enum class RepairHint {
    PACKAGES,
    DATA,
}
