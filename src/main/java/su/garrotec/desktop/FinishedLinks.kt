package su.garrotec.desktop

/**
 * The most recently finished entries, bounded to the last 32 in insertion order so memory
 * can't grow without bound.
 */
internal class FinishedLinks : LinkedHashMap<String, Long>() {
    /** @return whether the eldest entry should be evicted once the map exceeds 32 entries */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean = size > 32
}
