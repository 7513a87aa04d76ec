package su.garrotec.lios

import java.security.SecureRandom
import org.json.JSONObject

/**
 * An app's message to its peer through a chat: `LIOS-NET/1` on the first line, then JSON.
 * [counter] grows with every envelope of one [sid].
 */
data class NetEnvelope(
    val app: String,
    val sid: String,
    val counter: Long,
    val kind: String,
    val data: String,
) {
    fun encode(): String =
        HEAD + JSONObject().put("app", app).put("sid", sid).put("n", counter).put("kind", kind).put("data", data)

    companion object {
        private const val HEAD = "LIOS-NET/1\n"
        private val KINDS = setOf("hello", "here", "data", "post", "bye")
        private val APP = Regex("^[a-z][a-z0-9_.-]{2,63}$")
        private val SID = Regex("^[0-9a-f]{8,64}$")
        private val random = SecureRandom()

        /** null for anything but an envelope, chat text included. */
        fun decode(text: String): NetEnvelope? {
            if (!text.startsWith(HEAD) || text.length > 20_000) return null
            return runCatching {
                val o = JSONObject(text.substring(HEAD.length))
                NetEnvelope(o.getString("app"), o.getString("sid"), o.getLong("n"), o.getString("kind"), o.optString("data"))
            }.getOrNull()?.takeIf {
                APP.matches(it.app) && SID.matches(it.sid) && it.counter >= 1 && it.kind in KINDS && it.data.length <= 8 * 1024
            }
        }

        fun newSid(): String = LappPackage.hex(ByteArray(16).also(random::nextBytes))

        /** Seconds the relay keeps an envelope of [kind] for an absent peer; 0 = not kept. */
        fun ttlFor(kind: String): Int = if (kind == "post") 86_400 else 0
    }
}
