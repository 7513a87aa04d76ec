/*
 * Holds the six quotas of one cell, each with a default, and turns them into a JSON object whose
 * keys are the snake_case forms of the field names.
 */
package su.garrotec.lios.resources

import org.json.JSONObject

/** Quotas of one cell, as the manifest's `resources` object gives them. */
data class ResourceLimits(
    val memoryMb: Int = 16,
    val storageKb: Int = 256,
    val cpuPercent: Int = 50,
    val networkKbps: Int = 256,
    val tasks: Int = 8,
    val openFiles: Int = 64,
) {
    /**
     * Values are written as they are, with no clamping or checking.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("memory_mb", memoryMb)
            .put("storage_kb", storageKb)
            .put("cpu_percent", cpuPercent)
            .put("network_kbps", networkKbps)
            .put("tasks", tasks)
            .put("open_files", openFiles)
}
