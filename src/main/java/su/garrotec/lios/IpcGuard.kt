package su.garrotec.lios

/**
 * Страж входящих сообщений внешнего процесса.
 *
 * Ничего не выполняет и в UI не лезет — только решает verdict, что
 * делать с сообщением и с каналом целиком. Сами действия (закрыть
 * сокет, погасить окно) уже делает вызывающий код.
 *
 * [clock] — источник времени в миллисекундах.
 */
class IpcGuard(private val limits: IpcLimits = IpcLimits.DEFAULT,
               private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val windows = HashMap<String, ArrayDeque<Long>>()
    private val all = ArrayDeque<Long>()
    /** Сколько всего нарушений набрал канал; сверх `limits.maxViolations` канал убивается. */
    var violations: Int = 0
        private set

    sealed class Verdict {
        data object Ok : Verdict()
        /** Сообщение не обработать, но канал остаётся живым. */
        data class Drop(val reason: String) : Verdict()
        /** Взаимодействие с каналом прекращено. */
        data class Kill(val reason: String) : Verdict()
    }

    @Synchronized
    fun admit(type: String, bytes: Int): Verdict {
        // An unknown type counts as a violation, so the first ones are only dropped.
        val cap = limits.maxBytes[type]
            ?: return violation("неизвестный тип сообщения «${type.take(24)}»")
        if (bytes > cap) {
            // Слишком большое сообщение — сразу Kill, без счёта нарушений.
            return Verdict.Kill("сообщение «$type» ${bytes / 1024} КБ больше предела ${cap / 1024} КБ")
        }
        val now = clock()
        // The global limit goes first. A message it admits keeps its global slot even if the
        // per-type check below rejects it.
        if (!within(all, limits.globalPerSecond, now)) {
            return violation("поток сообщений больше ${limits.globalPerSecond} в секунду")
        }
        val perSecond = limits.perSecond[type]
        // Types absent from perSecond are limited only by the global window.
        if (perSecond != null) {
            val window = windows.getOrPut(type) { ArrayDeque() }
            if (!within(window, perSecond, now)) {
                return violation("«$type» чаще $perSecond в секунду")
            }
        }
        return Verdict.Ok
    }

    /** Скользящее окно: выкидываем то, что старше секунды, и сверяем с лимитом. */
    private fun within(window: ArrayDeque<Long>, limit: Int, now: Long): Boolean {
        // An entry exactly 1000 ms old is expired. With limit 3 and entries 0, 200, 900, a message
        // at 999 is rejected and not recorded; at 1000 it is admitted.
        while (window.isNotEmpty() && now - window.first() >= 1_000L) window.removeFirst()
        if (window.size >= limit) return false
        window.addLast(now)
        return true
    }

    private fun violation(reason: String): Verdict {
        // The counter never resets, so violation number maxViolations + 1 and every later one give
        // Kill.
        violations++
        return if (violations > limits.maxViolations)
            Verdict.Kill("нарушения канала: $reason")
        else
            Verdict.Drop(reason)
    }
}
