package su.garrotec.lios.background

import org.json.JSONObject

/** The manifest's `background` object: whether the app may run in the background, and how. */
data class BackgroundConfig(
    val enabled: Boolean,
    val sync: Boolean,
    val syncIntervalMin: Int,
    val maxRuntimeSec: Int,
) {
    companion object {
        /** null when the manifest declares no background work. */
        fun fromJson(o: JSONObject?): BackgroundConfig? =
            o?.let {
                BackgroundConfig(
                    enabled = it.optBoolean("enabled"),
                    sync = it.optBoolean("sync"),
                    syncIntervalMin = it.optInt("sync_interval_min", 15).coerceAtLeast(15),
                    maxRuntimeSec = it.optInt("max_runtime_sec", 30).coerceIn(1, 300),
                )
            }
    }
}
