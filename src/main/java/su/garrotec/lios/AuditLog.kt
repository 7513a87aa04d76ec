package su.garrotec.lios

import org.json.JSONArray
import org.json.JSONObject

/** The security journal: the newest [MAX] events, newest first; safe to use from any thread. */
class AuditLog {
    private val items = ArrayDeque<AuditEvent>()

    @Synchronized
    fun record(kind: AuditKind, appId: String, detail: String) {
        items.addFirst(AuditEvent(System.currentTimeMillis(), kind, appId, detail))
        while (items.size > MAX) items.removeLast()
    }

    @Synchronized
    fun events(): List<AuditEvent> = items.toList()

    /** A JSON array of `{at, kind, app, detail}`, newest first. */
    @Synchronized
    fun toJson(): String =
        JSONArray().also { a ->
            items.forEach { e ->
                a.put(JSONObject().put("at", e.at).put("kind", e.kind.name.lowercase()).put("app", e.appId).put("detail", e.detail))
            }
        }.toString()

    /** Replaces the events with those of [json]; entries that do not read are skipped. */
    @Synchronized
    fun load(json: String) {
        val array = runCatching { JSONArray(json) }.getOrNull() ?: return
        items.clear()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val kind = AuditKind.entries.firstOrNull { it.name.lowercase() == o.optString("kind") } ?: continue
            if (!o.has("at")) continue
            items.addLast(AuditEvent(o.optLong("at"), kind, o.optString("app"), o.optString("detail")))
            if (items.size >= MAX) break
        }
    }

    private companion object {
        const val MAX = 1000
    }
}
