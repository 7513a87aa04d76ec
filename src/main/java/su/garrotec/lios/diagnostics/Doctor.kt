package su.garrotec.lios.diagnostics

/**
 * LiOS Doctor.
 *
 * Набор проверок, объявленных как замыкания `() -> CheckResult`; каждая регистрируется под своим
 * именем через [check] и выполняется при [run].
 *
 * Прогон изолированный: исключение в одной проверке превращается в результат «проверка не
 * выполнилась: …» и не мешает остальным.
 */
class Doctor {
    /**
     * A list keeps checks in registration order and allows repeated names. Results come out in the
     * same order.
     */
    private val checks = ArrayList<Pair<String, () -> CheckResult>>()

    /**
     * Зарегистрировать проверку. [name] — то, что печатается в строке отчёта.
     * Построитель дёргается лениво, при [run].
     */
    fun check(name: String, block: () -> CheckResult): Doctor {
        checks += name to block
        return this
    }

    /**
     * Прогнать все проверки и вернуть [DoctorReport]. [now] инжектируется для детерминированных
     * тестов. Упавшая проверка превращается в «проверка не выполнилась: …», остальные идут своим
     * чередом. Результат всегда получает имя, под которым проверка зарегистрирована.
     */
    fun run(now: Long = System.currentTimeMillis()): DoctorReport {
        // runCatching catches any Throwable, including Errors, so a single check can't abort the
        // run. trim() drops the trailing space when the message is empty. A result that carries a
        // different name is renamed to its registered name.
        val results = checks.map { (name, block) ->
            runCatching { block() }.fold(
                onSuccess = { it },
                onFailure = { e -> CheckResult.fail(name, "проверка не выполнилась: ${e.javaClass.simpleName} ${Redactor.message(e.message)}".trim()) },
            ).let { if (it.name == name) it else it.copy(name = name) }
        }
        // checkedAt is the injected time, not the moment the checks finished.
        return DoctorReport(checkedAt = now, results = results)
    }
}
