package su.garrotec.lios.store

import org.json.JSONObject

/**
 * Статистика приложений из stats.json, карта по id.
 * Размер входа и число id ограничены.
 */
class StoreStats(val apps: Map<String, AppStats>) {

    /** Нет позиции = нет данных. UI: «нет оценок». */
    operator fun get(id: String): AppStats? = apps[id]

    companion object {
        private val ID = Regex("^[a-z][a-z0-9_.-]{2,63}$")

        /** stats.json размером больше этого не разбираем. */
        private const val MAX_BYTES = 512 * 1024

        /** Граница числа разбираемых записей. */
        private const val MAX_ENTRIES = 500

        val EMPTY = StoreStats(emptyMap())

        /**
         * Разбирает stats.json. На любой сбойный/неполный вход —
         * пустое состояние; некорректные записи пропускаются.
         */
        fun parse(bytes: ByteArray?): StoreStats {
            // The size limit applies to raw bytes, before decoding.
            if (bytes == null || bytes.size > MAX_BYTES) return EMPTY
            // Malformed JSON gives EMPTY instead of throwing.
            val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()
                ?: return EMPTY
            val obj = root.optJSONObject("apps") ?: return EMPTY
            val out = HashMap<String, AppStats>()
            val it = obj.keys()
            while (it.hasNext()) {
                // Only accepted records count toward the limit, so bad ids never use it up.
                if (out.size >= MAX_ENTRIES) break
                val id = it.next()
                if (!ID.matches(id)) continue
                val s = obj.optJSONObject(id) ?: continue
                val r = s.optDouble("rating", 0.0)
                // NaN and infinity become 0.0. The value is clamped to 0..5.
                val rating = if (r.isFinite()) r.coerceIn(0.0, 5.0) else 0.0
                // After clamping, toInt cannot overflow.
                val votes = s.optLong("votes").coerceIn(0, 10_000_000).toInt()
                val installs = s.optLong("installs").coerceIn(0, 1_000_000_000)
                // без голосов рейтинг всегда 0.0
                out[id] = AppStats(rating = if (votes == 0) 0.0 else rating, votes = votes, installs = installs)
            }
            return StoreStats(out)
        }
    }
}
