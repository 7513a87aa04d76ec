package su.garrotec.lios

import java.util.Base64
import org.json.JSONObject

/**
 * A saved state of one session. An empty [stateDigestHex] is filled with the SHA-256 of
 * [stateBytes], so [CheckpointGuard] can tell a changed state.
 */
class SessionCheckpoint(
    val sessionId: String,
    val appId: String,
    val publisher: String,
    val generation: Long,
    val timestampMs: Long,
    val reason: String,
    stateDigestHex: String,
    val stateBytes: ByteArray,
) {
    val stateDigestHex: String = stateDigestHex.ifEmpty { LappPackage.hex(LappPackage.sha256(stateBytes)) }

    fun toJson(): String =
        JSONObject()
            .put("session", sessionId)
            .put("app", appId)
            .put("publisher", publisher)
            .put("generation", generation)
            .put("created_at", timestampMs)
            .put("reason", reason)
            .put("digest", stateDigestHex)
            .put("state", Base64.getEncoder().encodeToString(stateBytes))
            .toString()

    companion object {
        /** null for anything that is not a whole checkpoint; a missing digest counts as broken. */
        fun fromJson(json: String): SessionCheckpoint? =
            runCatching {
                val o = JSONObject(json)
                SessionCheckpoint(
                    sessionId = o.getString("session"),
                    appId = o.getString("app"),
                    publisher = o.getString("publisher"),
                    generation = o.getLong("generation"),
                    timestampMs = o.getLong("created_at"),
                    reason = o.optString("reason"),
                    stateDigestHex = o.getString("digest").also { require(it.isNotEmpty()) },
                    stateBytes = Base64.getDecoder().decode(o.getString("state")),
                )
            }.getOrNull()
    }
}
