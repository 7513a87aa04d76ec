package su.garrotec.lios

/**
 * Limits of the cell → parent channel for [IpcGuard]. Sizes are chars of one JSON line;
 * every message type the cell sends is listed in [maxBytes].
 */
data class IpcLimits(
    val maxBytes: Map<String, Int>,
    val perSecond: Map<String, Int>,
    val globalPerSecond: Int,
    val maxViolations: Int,
) {
    companion object {
        val DEFAULT = IpcLimits(
            maxBytes = mapOf(
                "ready" to 256,
                "stats" to 1_024,
                "fs_delete" to 4_096,
                "log" to 8_192,
                "net_send" to 65_536,
                "net_post" to 65_536,
                "error" to 65_536,
                "state" to 131_072,
                // A 1 MiB string of chars JSON writes as \uXXXX is 6 M chars.
                "request" to 6_400_000,
                "stored" to 6_400_000,
                "ui" to 8_388_608,
                // A 16 MiB file is about 22.4 M chars of Base64.
                "fs_write" to 24_000_000,
            ),
            perSecond = mapOf(
                "ready" to 5,
                "error" to 10,
                "net_post" to 10,
                "request" to 20,
                "state" to 20,
                "ui" to 60,
                "net_send" to 60,
                "log" to 100,
                "stats" to 100,
                "fs_write" to 100,
                "fs_delete" to 100,
                "stored" to 500,
            ),
            globalPerSecond = 1_000,
            maxViolations = 20,
        )
    }
}
