package su.garrotec.lios.diagnostics

import su.garrotec.lios.AuditEvent
import su.garrotec.lios.recovery.SafeMode

/**
 * Сводный отчёт диагностики рантайма.
 *
 * Свободный текст (имена, версии, детали, сообщения и кадры краш-репортов) перед выводом
 * проходит через [Redactor].
 *
 * @param platform версия платформы.
 * @param doctor результат проверок LiOS Doctor.
 * @param safeMode снимок safe mode.
 * @param apps вердикты проверки целостности по приложениям.
 * @param dataBytes байты данных на приложение.
 * @param runtime снимок рантайма; может отсутствовать.
 * @param crashes недавние краш-репорты.
 * @param audit недавние события аудита.
 * @param devices сводка по устройствам.
 * @param createdAt момент сборки отчёта (мс); по умолчанию «сейчас».
 * @param known идентификаторы, которые [Redactor] прячет в тексте диагностики.
 */
class DiagnosticReport(
    val platform: String,
    val doctor: DoctorReport,
    val safeMode: SafeMode = SafeMode(),
    val apps: List<AppVerdict> = emptyList(),
    val dataBytes: Map<String, Long> = emptyMap(),
    val runtime: RuntimeSnapshot? = null,
    val crashes: List<CrashReport> = emptyList(),
    val audit: List<AuditEvent> = emptyList(),
    val devices: DeviceSummary? = null,
    val createdAt: Long = System.currentTimeMillis(),
    private val known: Collection<String> = emptyList(),
) {
    /** Очищаем свободно-форматный фрагмент через [Redactor] с ограничением длины. */
    private fun scrub(text: String, max: Int = 200): String = Redactor.scrub(text, known, max)

    /** Машиночитаемый JSON-отчёт. Порядок ключей фиксирован. */
    fun toJson(): String = OrderedJson().obj {
        put("report", FORMAT)
        put("created_at", createdAt)
        put("lios", "3.0")
        put("platform", scrub(platform, 80))
        put("status", doctor.worst.label)
        arr("doctor") {
            doctor.results.forEach { r ->
                obj {
                    put("name", r.name)
                    put("status", r.status.label)
                    // An absent value leaves out the key entirely, unlike runtime and devices,
                    // which write null.
                    r.value?.let { put("value", it) }
                    if (r.detail.isNotBlank()) put("detail", scrub(r.detail))
                    r.repair?.let { put("repair", it.name.lowercase()) }
                }
            }
        }
        obj("safe_mode") {
            put("enabled", safeMode.enabled)
            put("since", safeMode.since)
            put("reason", scrub(safeMode.reason, 160))
        }
        arr("apps") {
            // Apps are sorted by id so the same set of verdicts always gives the same output.
            apps.sortedBy { it.id }.forEach { a ->
                obj {
                    put("id", a.id)
                    put("name", scrub(a.name, 60))
                    put("version", scrub(a.version, 24))
                    put("builtin", a.builtIn)
                    put("publisher", a.publisherFingerprint)
                    put("trusted", a.trusted)
                    put("security_version", a.securityVersion)
                    put("verdict", a.kind.name.lowercase())
                    if (a.detail.isNotBlank()) put("detail", scrub(a.detail, 160))
                    // An app with no entry in dataBytes reports 0 bytes.
                    put("data_bytes", dataBytes[a.id] ?: 0L)
                }
            }
        }
        val r = runtime
        // A missing runtime is written as an explicit null, so the "runtime" key is always present
        // in the output.
        if (r == null) put("runtime", null) else obj("runtime") {
            put("updated_at", r.updatedAt)
            put("lios", r.lios)
            arr("cells") {
                r.cells.forEach { c ->
                    obj {
                        put("app", c.appId)
                        put("state", c.state)
                        put("session", c.session)
                        put("started_at", c.startedAt)
                        put("cpu_percent", c.cpuPercent)
                        put("memory_kb", c.memoryKb)
                    }
                }
            }
            arr("network") {
                // Sorting by app key makes the network list come out in the same order on every
                // run, whatever order the map holds.
                r.network.toSortedMap().forEach { (app, u) -> RuntimeSnapshot.usage(this, app, u) }
            }
            // Interrupted ids are sorted for stable output.
            arr("interrupted") { r.interrupted.sorted().forEach { value(it) } }
        }
        val d = devices
        // A missing device summary is also written as null, so the key set stays fixed.
        if (d == null) put("devices", null) else obj("devices") {
            put("identity", d.identity)
            put("trusted", d.trusted)
            put("revoked", d.revoked)
            put("protection", scrub(d.protection, 80))
        }
        arr("crashes") {
            // Only the first MAX_CRASHES reports are kept, in the list's own order, and the rest
            // are dropped without notice. If the caller passes newest first, the oldest reports
            // are the ones lost.
            crashes.take(MAX_CRASHES).forEach { c ->
                obj {
                    put("at", c.at)
                    put("app", c.appId)
                    put("component", c.component)
                    put("kind", scrub(c.kind, 120))
                    put("message", scrub(c.message, 160))
                    arr("frames") { c.frames.forEach { value(scrub(it, 200)) } }
                    put("lios", c.lios)
                }
            }
        }
        arr("audit") {
            // The audit list is cut off at MAX_AUDIT events in the same way.
            audit.take(MAX_AUDIT).forEach { e ->
                obj {
                    put("at", e.at)
                    put("kind", e.kind.name.lowercase())
                    put("app", e.appId)
                    if (e.detail.isNotBlank()) put("detail", scrub(e.detail, 160))
                }
            }
        }
    }.toString()

    companion object {
        /** Формат отчёта. */
        const val FORMAT = "garrotec-lios-diagnostics/1"
        /** Потолок числа краш-репортов и событий аудита в отчёте. */
        const val MAX_CRASHES = 20
        const val MAX_AUDIT = 100
    }
}
