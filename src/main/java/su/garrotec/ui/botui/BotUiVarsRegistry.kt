/*
 * Caches BotUiVars per key in an access-ordered LinkedHashMap and evicts the least recently used
 * entry once there are more than 200. Synchronized methods make get-or-create atomic across
 * threads.
 */
package su.garrotec.ui.botui

/**
 * LRU-реестр состояний видов (ключ -> состояние), не больше [LIMIT] записей.
 */
internal object BotUiVarsRegistry {
    private const val LIMIT = 200

    private val map = object : LinkedHashMap<String, BotUiVars>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, BotUiVars>?): Boolean =
            size > LIMIT
    }

    @Synchronized
    fun get(key: String, create: () -> BotUiVars): BotUiVars =
        map.getOrPut(key) { create() }

    @Synchronized
    fun clear() = map.clear()
}
