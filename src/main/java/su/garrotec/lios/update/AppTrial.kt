package su.garrotec.lios.update

import org.json.JSONObject

/** Проба обновления приложения: с какой версии на какую и когда началась. Лежит в записи реестра. */
data class AppTrial(
    val fromVersion: String,
    val toVersion: String,
    val fromSecurity: Long,
    val toSecurity: Long,
    val startedAt: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("from", fromVersion)
        .put("to", toVersion)
        .put("from_security", fromSecurity)
        .put("to_security", toSecurity)
        .put("started_at", startedAt)

    companion object {
        /** Нет записи или она битая — пробы нет. */
        fun fromJson(j: JSONObject?): AppTrial? = runCatching {
            AppTrial(
                j!!.getString("from"), j.getString("to"),
                j.getLong("from_security"), j.getLong("to_security"), j.getLong("started_at"),
            )
        }.getOrNull()
    }
}
