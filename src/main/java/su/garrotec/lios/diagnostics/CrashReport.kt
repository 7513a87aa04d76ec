/*
 * Turns raw crash text into a message and a bounded list of frames, and round-trips it through
 * JSON. ofText stamps the current time, while fromJson restores a stored record.
 */
package su.garrotec.lios.diagnostics

import org.json.JSONArray
import org.json.JSONObject

/**
 * Отчёт о сбое ячейки: первая непустая строка — [message], следующие (не больше
 * [MAX_FRAMES]) — [frames]. Текст сырой и может нести данные пользователя; наружу он
 * уходит только через [Redactor].
 */
class CrashReport(
    val at: Long,
    val appId: String,
    val component: String,
    val kind: String,
    val message: String,
    val frames: List<String>,
    val lios: String = "3.0",
) {
    fun toJson(): JSONObject = JSONObject()
        .put("at", at)
        .put("app", appId)
        .put("component", component)
        .put("kind", kind)
        .put("message", message)
        .put("frames", JSONArray(frames))
        .put("lios", lios)

    companion object {
        const val MAX_FRAMES = 30

        fun ofText(text: String, appId: String, component: String, kind: String): CrashReport {
            // Leading blank lines are skipped, so the message is the first non-blank line. For
            // example, "\n Boom \n\n at a\n at b" gives message Boom and frames [at a, at b];
            // blank lines between frames are dropped too.
            val lines = text.lines().dropWhile { it.isBlank() }
            return CrashReport(
                System.currentTimeMillis(), appId, component, kind,
                lines.firstOrNull()?.trim().orEmpty(),
                lines.drop(1).filter { it.isNotBlank() }.map { it.trim() }.take(MAX_FRAMES),
            )
        }

        /** null для битой записи. */
        fun fromJson(j: JSONObject): CrashReport? = runCatching {
            // A missing frames array means no frames, and stored frames are cut to MAX_FRAMES
            // again. A missing at or app makes getLong or getString throw, so the record becomes
            // null.
            val frames = j.optJSONArray("frames") ?: JSONArray()
            CrashReport(
                j.getLong("at"), j.getString("app"), j.optString("component"), j.optString("kind"),
                j.optString("message"), (0 until minOf(frames.length(), MAX_FRAMES)).map { frames.optString(it) },
                j.optString("lios", "3.0"),
            )
        }.getOrNull()
    }
}
