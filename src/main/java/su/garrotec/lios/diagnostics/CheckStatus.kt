package su.garrotec.lios.diagnostics

/** Итог одной проверки Doctor, по возрастанию тяжести. [label] пишется в отчёт. */
enum class CheckStatus(val label: String) {
    PASS("pass"),
    WARN("warn"),
    FAIL("fail"),
}
