/*
 * Builds and parses text messages made of a fixed header line followed by a JSON object: calls
 * carry an id, method and params, replies carry a result, and events carry a name and data. Names
 * are cut to 64 characters and bodies to MAX_BODY. Data envelopes use their own header and stamp
 * the send time.
 */
package su.garrotec.ui.botui

import org.json.JSONObject

object BotAppProtocol {
    const val PREFIX = "GARROTEC_APP_V1\n"
    const val DATA_PREFIX = "GARROTEC_WEBAPP_DATA_V1\n"
    const val MAX_BODY = 32_000
    fun isProtocol(raw: String) = raw.startsWith(PREFIX)
    fun call(app: String, id: Int, method: String, params: String): String = PREFIX + JSONObject()
        .put("app", app).put("id", id).put("m", method.take(64)).put("p", params.take(MAX_BODY))
    fun reply(app: String, id: Int, result: String): String = PREFIX + JSONObject()
        .put("app", app).put("id", id).put("r", result.take(MAX_BODY))
    fun event(app: String, name: String, data: String): String = PREFIX + JSONObject()
        .put("app", app).put("e", name.take(64)).put("p", data.take(MAX_BODY))
    fun dataEnvelope(payload: String, from: String): String = DATA_PREFIX + JSONObject()
        .put("type", "web_app_data").put("data", payload.take(MAX_BODY))
        .put("from", from).put("sent_at", System.currentTimeMillis())
    /**
     * Returns null when the header is missing, the JSON fails to parse, or it names another app.
     */
    fun parseFor(app: String, raw: String): JSONObject? {
        if (!isProtocol(raw)) return null
        val json = runCatching { JSONObject(raw.removePrefix(PREFIX).trim()) }.getOrNull() ?: return null
        // A message without a target app is accepted by every app.
        json.optString("app").takeIf { it.isNotBlank() && it != app }?.let { return null }
        return json
    }
}
