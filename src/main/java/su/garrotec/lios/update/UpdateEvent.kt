/*
 * One entry of the update history, written as a JSON object. Reading it back gives null when at,
 * kind or version is missing, while detail defaults to empty.
 */
package su.garrotec.lios.update

import org.json.JSONObject

/** Событие хроники обновлений: install, boot, rollback или healthy. */
data class UpdateEvent(
    val at: Long,
    val kind: String,
    val version: String,
    val detail: String = "",
) {
    fun toJson(): JSONObject = JSONObject().put("at", at).put("kind", kind).put("version", version).put("detail", detail)

    companion object {
        fun fromJson(j: JSONObject): UpdateEvent? = runCatching {
            UpdateEvent(j.getLong("at"), j.getString("kind"), j.getString("version"), j.optString("detail"))
        }.getOrNull()
    }
}
