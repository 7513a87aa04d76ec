package su.garrotec.lios.resources

/**
 * Keeps a cell at about [percent] % of one core. CPU time ([cpuClock], ns) is measured against
 * wall time ([wallClock], ms) in windows of about a second; a cell ahead of its share is put to
 * short sleeps through [sleeper] at the [checkpoint]s of a call.
 */
class CpuQuota(
    private var percent: Int,
    private val cpuClock: () -> Long,
    private val wallClock: () -> Long,
    private val sleeper: (Long) -> Unit,
) {
    var usedNs: Long = 0
        private set
    var throttledNs: Long = 0
        private set

    private var lastCpu = 0L
    private var windowStart = wallClock()
    private var windowNs = 0L
    private var recent = 0

    fun setPercent(value: Int) {
        percent = value.coerceIn(1, 100)
    }

    /** The share of the last full window, or of the current one once it is 100 ms old. */
    fun recentPercent(): Int {
        val elapsed = wallClock() - windowStart
        return if (elapsed >= 100) share(windowNs, elapsed) else recent
    }

    fun beginCall() {
        lastCpu = cpuClock()
    }

    fun checkpoint() {
        account()
        val elapsed = (wallClock() - windowStart).coerceAtLeast(1)
        // The wall time in which windowNs would be exactly percent % of it.
        val due = windowNs * 100 / percent.coerceIn(1, 100) / 1_000_000
        if (due > elapsed) {
            val ms = (due - elapsed).coerceIn(1, MAX_SLEEP_MS)
            sleeper(ms)
            throttledNs += ms * 1_000_000
        }
    }

    fun endCall() {
        account()
    }

    private fun account() {
        val cpu = cpuClock()
        val used = (cpu - lastCpu).coerceAtLeast(0)
        lastCpu = cpu
        usedNs += used
        windowNs += used
        val now = wallClock()
        if (now - windowStart >= WINDOW_MS) {
            recent = share(windowNs, now - windowStart)
            windowStart = now
            windowNs = 0
        }
    }

    private fun share(ns: Long, ms: Long): Int = (ns / 10_000 / ms.coerceAtLeast(1)).toInt().coerceIn(0, 100)

    private companion object {
        const val WINDOW_MS = 1_000L
        const val MAX_SLEEP_MS = 100L
    }
}
