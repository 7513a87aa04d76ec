package su.garrotec.lios

/**
 * Drops envelopes seen before. Per sender, app and sid it keeps the highest counter and the
 * counters seen in a window below it, since relayed posts may arrive after later data.
 */
class ReplayGuard {
    private class Seen(var highest: Long, val recent: java.util.TreeSet<Long> = java.util.TreeSet())

    private val keys = object : LinkedHashMap<String, Seen>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Seen>): Boolean = size > MAX_KEYS
    }

    @Synchronized
    fun fresh(fromPk: String, e: NetEnvelope): Boolean {
        val seen = keys["$fromPk|${e.app}|${e.sid}"]
        if (seen == null) {
            keys["$fromPk|${e.app}|${e.sid}"] = Seen(e.counter).also { it.recent += e.counter }
            return true
        }
        if (e.counter <= seen.highest - WINDOW || e.counter in seen.recent) return false
        seen.recent += e.counter
        seen.highest = maxOf(seen.highest, e.counter)
        while (seen.recent.first() <= seen.highest - WINDOW) seen.recent.pollFirst()
        return true
    }

    private companion object {
        const val WINDOW = 256L
        const val MAX_KEYS = 256
    }
}
