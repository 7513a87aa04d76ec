package su.garrotec.lios.diagnostics

/** Результат прогона Doctor. [worst] — самый тяжёлый итог (PASS, если проверок нет). */
class DoctorReport(
    val checkedAt: Long,
    val results: List<CheckResult>,
) {
    val worst: CheckStatus = results.maxOfOrNull { it.status } ?: CheckStatus.PASS
}
