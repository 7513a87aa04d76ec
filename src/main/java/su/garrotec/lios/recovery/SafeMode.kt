package su.garrotec.lios.recovery

import org.json.JSONObject

/**
 * Безопасный режим: запускаются только встроенные приложения, сеть приложений выключена.
 * Хранится в `safe-mode.json`.
 */
data class SafeMode(
    val enabled: Boolean = false,
    val since: Long = 0,
    val reason: String = "",
) {
    /** Сеть приложений доступна только вне безопасного режима. */
    val network: Boolean get() = !enabled

    /** Почему приложение не запустится; null — можно. */
    fun launchBlock(builtin: Boolean): String? =
        if (enabled && !builtin) "Безопасный режим: запускаются только встроенные приложения" else null

    fun toJson(): String = JSONObject()
        .put("enabled", enabled)
        .put("since", since)
        .put("reason", reason)
        .toString()

    companion object {
        /** Нет файла или он битый — режим выключен. */
        fun fromJson(json: String?): SafeMode = runCatching {
            val j = JSONObject(json!!)
            SafeMode(j.getBoolean("enabled"), j.optLong("since"), j.optString("reason"))
        }.getOrDefault(SafeMode())
    }
}
