/*
 * Holds one artifact's scan results and derives its verdict from the levels of its checks each
 * time the verdict is read. toJson writes every field in a fixed order through OrderedJson, headed
 * by the format tag and the passed flag. format renders the same data as text for people, so both
 * views always agree.
 */
package su.garrotec.lios.store

import su.garrotec.lios.diagnostics.OrderedJson

/**
 * Отчёт автосканера артефакта в формате garrotec-scan/1.
 * [passed] означает «все автоматические проверки пройдены».
 */
public data class ScanReport(
    val appId: String,
    val name: String,
    val version: String,
    val securityVersion: Long,
    val publisher: String,
    val developer: String,
    val sha256: String,
    val contentHash: String,
    val size: Long,
    val minLios: String,
    val permissions: List<String>,
    val networkHosts: List<String>,
    val checks: List<ScanCheck>,
    val summary: String,
) {
    /**
     * True when no check is FAIL, including when checks is empty; WARN checks never make it false.
     */
    public val passed: Boolean get() = checks.none { it.level == ScanLevel.FAIL }
    public val warnings: List<ScanCheck> get() = checks.filter { it.level == ScanLevel.WARN }
    public val failures: List<ScanCheck> get() = checks.filter { it.level == ScanLevel.FAIL }

    public fun toJson(): String = OrderedJson().obj {
        put("format", FORMAT)
        put("passed", passed)
        put("app", appId)
        put("name", name)
        put("version", version)
        put("security_version", securityVersion)
        put("publisher", publisher)
        put("developer", developer)
        put("sha256", sha256)
        put("content_hash", contentHash)
        put("size", size)
        put("min_lios", minLios)
        arr("permissions") { permissions.forEach { value(it) } }
        arr("network_hosts") { networkHosts.forEach { value(it) } }
        arr("checks") {
            checks.forEach { c ->
                obj {
                    put("id", c.id)
                    // The enum name is lowercased, so WARN is written as "warn".
                    put("level", c.level.name.lowercase())
                    put("detail", c.detail)
                }
            }
        }
        put("summary", summary)
    }.toString()

    /** Человекочитаемый вид отчёта. */
    public fun format(): String = buildString {
        // Integer division truncates the size, so 2047 bytes shows as 1 KB and anything under 1024
        // shows as 0.
        appendLine("$name $version ($appId) · безопасность $securityVersion · ${size / 1024} КБ")
        // The developer appears in parentheses only when it is not blank.
        appendLine("Издатель ${publisher}${if (developer.isNotBlank()) " ($developer)" else ""}")
        appendLine("sha256 $sha256")
        appendLine()
        checks.forEach { c ->
            val mark = when (c.level) {
                ScanLevel.PASS -> "✓"
                ScanLevel.WARN -> "!"
                ScanLevel.FAIL -> "✗"
            }
            appendLine("$mark ${c.id}: ${c.detail}")
        }
        appendLine()
        // A passing report mentions warnings only when there is at least one; a failing one shows
        // the failure count instead.
        appendLine(
            if (passed) "Автоматическая проверка пройдена" +
                (if (warnings.isNotEmpty()) " · на что посмотреть модератору: ${warnings.size}" else "")
            else "Автоматическая проверка НЕ пройдена: ${failures.size}",
        )
        // An empty summary adds nothing, and the trailing trimEnd drops the final newline left by
        // appendLine.
        if (summary.isNotEmpty()) {
            appendLine()
            append(summary)
        }
    }.trimEnd()

    public companion object {
        public const val FORMAT: String = "garrotec-scan/1"
    }
}
