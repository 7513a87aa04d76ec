/*
 * Builds the rows of a Doctor report. The factories fix the status; only fail can attach a repair
 * hint, and value is set only through the constructor.
 */
package su.garrotec.lios.diagnostics

/** Строка отчёта Doctor: имя проверки, итог, пояснение и подсказка ремонта. */
data class CheckResult(
    val name: String,
    val status: CheckStatus,
    val detail: String = "",
    val value: String? = null,
    val repair: RepairHint? = null,
) {
    companion object {
        fun pass(name: String, detail: String): CheckResult = CheckResult(name, CheckStatus.PASS, detail)

        fun warn(name: String, detail: String): CheckResult = CheckResult(name, CheckStatus.WARN, detail)

        fun fail(name: String, detail: String, repair: RepairHint? = null): CheckResult =
            CheckResult(name, CheckStatus.FAIL, detail, repair = repair)
    }
}
