package su.garrotec.lios.resources

/** Counts a cell's open tasks — requests awaiting an answer and its one timer — up to [limit]. */
class TaskGate(val limit: Int) {
    private var requests = 0
    private var timerArmed = false

    val active: Int
        get() = requests + if (timerArmed) 1 else 0

    fun openRequest(): Boolean {
        if (active >= limit) return false
        requests += 1
        return true
    }

    /** An answer settles one request; answers nobody waits for leave the count at 0. */
    fun answered() {
        requests = maxOf(0, requests - 1)
    }

    /** Re-arming the armed timer takes no second slot. */
    fun armTimer(): Boolean {
        if (timerArmed) return true
        if (active >= limit) return false
        timerArmed = true
        return true
    }

    fun timerDone() {
        timerArmed = false
    }
}
