package su.garrotec.lios.resources

/**
 * A token bucket of [kbps] kilobits per second that never blocks. It holds at least 8192
 * bytes, so the largest packet a cell may send can always pass once the bucket is full.
 */
class NetQuota(kbps: Int, private val wallClock: () -> Long) {
    private val bytesPerSecond = kbps.coerceAtLeast(1) * 1000.0 / 8
    private val capacity = maxOf(8192.0, bytesPerSecond)
    private var tokens = capacity
    private var last = wallClock()

    var sentBytes: Long = 0
        private set
    var refused: Int = 0
        private set

    fun take(bytes: Int): Boolean {
        val now = wallClock()
        tokens = minOf(capacity, tokens + (now - last).coerceAtLeast(0) * bytesPerSecond / 1000)
        last = now
        if (bytes > tokens) {
            refused += 1
            return false
        }
        tokens -= bytes
        sentBytes += bytes
        return true
    }
}
