package su.garrotec.lios.background

/** Суточная квота фона на приложение: не больше [DAILY_MS] работы за последние 24 часа. В памяти. */
class BackgroundQuota {
    private class Run(val appId: String, val startedAt: Long, val runtimeMs: Long)

    private val runs = ArrayList<Run>()

    /** null — можно запускать; иначе причина. */
    @Synchronized
    fun block(appId: String, now: Long): String? {
        runs.removeAll { it.startedAt < now - DAY_MS }
        val used = runs.filter { it.appId == appId }.sumOf { it.runtimeMs }
        return if (used >= DAILY_MS) "квота фона на сутки исчерпана" else null
    }

    @Synchronized
    fun record(appId: String, startedAt: Long, runtimeMs: Long) {
        if (runtimeMs > 0) runs.add(Run(appId, startedAt, runtimeMs))
    }

    companion object {
        const val DAY_MS = 24 * 60 * 60 * 1000L
        const val DAILY_MS = 10 * 60 * 1000L
    }
}
