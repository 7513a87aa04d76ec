package su.garrotec.lios

/**
 * Лимитер запросов: не больше [limit] запросов за скользящее окно
 * шириной [windowMs] миллисекунд.
 *
 * @param limit сколько запросов можно сделать за окно.
 * @param windowMs ширина окна в миллисекундах.
 * @param clock источник времени в миллисекундах.
 */
class RequestLimiter(private val limit: Int = 12,
                     private val windowMs: Long = 10_000L,
                     private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val times = ArrayDeque<Long>()

    /**
     * Пропускает ли запрос: выкидывает устаревшие отметки и, если место
     * в окне есть, запоминает текущую.
     */
    @Synchronized
    fun allow(): Boolean {
        val now = clock()
        // Stamps exactly windowMs old are expired. With defaults the 13th call within 10 s is
        // refused, and refused calls take no slot.
        while (times.isNotEmpty() && now - times.first() >= windowMs) times.removeFirst()
        if (times.size >= limit) return false
        times.addLast(now)
        return true
    }
}
