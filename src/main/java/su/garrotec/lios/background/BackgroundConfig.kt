package su.garrotec.lios.background

import org.json.JSONObject

/** Объект `background` манифеста: можно ли работать в фоне, синхронизироваться и сколько. */
data class BackgroundConfig(
    val enabled: Boolean,
    val sync: Boolean,
    val syncIntervalMin: Int,
    val maxRuntimeSec: Int,
) {
    companion object {
        const val MIN_SYNC_INTERVAL_MIN = 15
        const val MAX_RUNTIME_SEC = 300

        /** Нет объекта — нет фона. Интервал не чаще 15 минут, время работы 1..300 с (по умолчанию 30). */
        fun fromJson(j: JSONObject?): BackgroundConfig? {
            if (j == null) return null
            return BackgroundConfig(
                enabled = j.optBoolean("enabled"),
                sync = j.optBoolean("sync"),
                syncIntervalMin = j.optInt("sync_interval_min", MIN_SYNC_INTERVAL_MIN).coerceAtLeast(MIN_SYNC_INTERVAL_MIN),
                maxRuntimeSec = j.optInt("max_runtime_sec", 30).coerceIn(1, MAX_RUNTIME_SEC),
            )
        }
    }
}
