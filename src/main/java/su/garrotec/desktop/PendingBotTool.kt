package su.garrotec.desktop

import org.json.JSONObject

/**
 * Инструмент бот-помощника, ожидающий одобрения.
 * `fromPhone` — пришёл ли вызов с телефона.
 */
data class PendingBotTool(
    val media: String,
    val fingerprint: String,
    val payload: JSONObject,
    val fromPhone: Boolean,
)
