package su.garrotec.lios.diagnostics

import org.json.JSONArray

/** Журнал сбоев, свежие сверху, не длиннее [MAX]. */
class CrashLog(reports: List<CrashReport> = emptyList()) {
    private val list = reports.take(MAX)

    fun reports(): List<CrashReport> = list

    /** Новый журнал с [report] сверху. */
    fun add(report: CrashReport): CrashLog = CrashLog(listOf(report) + list)

    fun toJson(): String = JSONArray(list.map { it.toJson() }).toString()

    companion object {
        const val MAX = 50

        /** Битый JSON — пустой журнал; битые записи пропускаются. */
        fun fromJson(json: String?): CrashLog = runCatching {
            val a = JSONArray(json!!)
            CrashLog((0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(CrashReport::fromJson) })
        }.getOrDefault(CrashLog())
    }
}
