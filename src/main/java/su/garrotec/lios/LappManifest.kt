/*
 * Turns a manifest JSON object into a checked, immutable description of an app. Malformed identity
 * fields, an unknown session type, an unknown permission or a bad host stop parsing with a
 * LappException carrying a Russian message for the person. Resource numbers are never rejected;
 * out-of-range values are clamped into fixed bounds. The two read-through properties always give
 * these clamped values.
 */
package su.garrotec.lios

import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.background.BackgroundConfig
import su.garrotec.lios.resources.ResourceLimits

/** The `manifest.json` of a .lapp package. */
data class LappManifest(
    val id: String,
    val name: String,
    val version: String,
    val securityVersion: Long,
    val icon: String,
    val description: String,
    /** The wasm module's path in the package. */
    val entry: String,
    val session: SessionType,
    val permissions: List<Capability>,
    /** Hosts for `network.internet`; `*.domain` stands for any subdomain. */
    val networkHosts: List<String>,
    val resources: ResourceLimits,
    val background: BackgroundConfig?,
) {
    val memoryMb: Int get() = resources.memoryMb
    val storageKb: Int get() = resources.storageKb

    internal companion object {
        /**
         * A lowercase letter followed by 2 to 63 of `a-z0-9_.-`, so 3 to 64 chars in all: "ab"
         * fails, "abc" passes.
         */
        private val ID = Regex("^[a-z][a-z0-9_.-]{2,63}$")
        private val HOST = Regex("^(\\*\\.)?[a-z0-9]([a-z0-9-]{0,62}\\.)+[a-z][a-z0-9-]{0,62}$")

        /** Reads and checks the manifest; what does not fit throws [LappException]. */
        fun parse(o: JSONObject): LappManifest {
            // A missing id reads as "", which the pattern rejects, so the id is required.
            val id = o.optString("id")
            if (!ID.matches(id)) throw LappException("Неверный id приложения «${id.take(64)}»")
            val name = o.optString("name").trim()
            if (name.isEmpty() || name.length > 64) throw LappException("У приложения нет имени")
            val version = o.optString("version")
            if (!LiosVersion.isValid(version)) throw LappException("Неверная версия «${version.take(20)}»")
            // The -1 default lies outside 0..1_000_000, so a missing security_version is rejected
            // rather than defaulted.
            val security = o.optLong("security_version", -1)
            if (security !in 0..1_000_000) throw LappException("Неверная версия безопасности")
            val sessionId = o.optString("session", SessionType.PERSISTENT.id)
            val session = SessionType.byId(sessionId) ?: throw LappException("Неизвестный вид сессии «${sessionId.take(20)}»")
            // One unknown id aborts the whole manifest; distinct then drops repeats while keeping
            // first-seen order.
            val permissions = strings(o.optJSONArray("permissions")).map {
                Capability.byId(it) ?: throw LappException("Неизвестное разрешение «${it.take(40)}»")
            }.distinct()
            // Lowercasing comes before the check, so `Example.ORG` passes and is stored as
            // `example.org`.
            val hosts = strings(o.optJSONArray("network_hosts")).map { it.lowercase() }
            hosts.firstOrNull { !HOST.matches(it) }?.let { throw LappException("Неверный хост «${it.take(80)}»") }
            // Only defaulted here; LappPackage.read checks that the package actually holds this
            // entry.
            val entry = o.optString("entry", "app.wasm")
            // A missing resources object becomes empty, so every limit takes its ResourceLimits
            // default. Defaults and given values alike pass through coerceIn: memory_mb 1000
            // becomes 256, and 0 becomes 1.
            val r = o.optJSONObject("resources") ?: JSONObject()
            val d = ResourceLimits()
            val resources = ResourceLimits(
                memoryMb = r.optInt("memory_mb", d.memoryMb).coerceIn(1, 256),
                storageKb = r.optInt("storage_kb", d.storageKb).coerceIn(0, 16_384),
                cpuPercent = r.optInt("cpu_percent", d.cpuPercent).coerceIn(1, 100),
                networkKbps = r.optInt("network_kbps", d.networkKbps).coerceIn(8, 8_192),
                tasks = r.optInt("tasks", d.tasks).coerceIn(1, 32),
                openFiles = r.optInt("open_files", d.openFiles).coerceIn(1, 1_024),
            )
            return LappManifest(
                id = id,
                name = name,
                version = version,
                securityVersion = security,
                icon = o.optString("icon").take(64),
                description = o.optString("description").take(2_000),
                entry = entry,
                session = session,
                permissions = permissions,
                networkHosts = hosts,
                resources = resources,
                background = BackgroundConfig.fromJson(o.optJSONObject("background")),
            )
        }

        /**
         * A missing array gives an empty list, so an app without permissions declares none.
         */
        private fun strings(array: JSONArray?): List<String> =
            if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }
    }
}
