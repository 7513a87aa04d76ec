package su.garrotec.lios.store

import org.json.JSONObject
import su.garrotec.lios.LappPackage
import su.garrotec.lios.LiosVersion
import su.garrotec.lios.diagnostics.OrderedJson

data class StoreEntry(
    val id: String,
    val name: String,
    val version: String,
    val securityVersion: Long,
    val icon: String,
    val description: String,
    val publisher: String,
    val developer: String,
    val sha256: String,
    val size: Long,
    val file: String,
    val permissions: List<String>,
    /** Declared network-host allowlist of the app. */
    val networkHosts: List<String> = emptyList(),
    /** Lowest LIOS version the app can run on; "1.0" when not given. */
    val minLios: String = "1.0",
    val builtin: Boolean = false,
    /** Store-declared category label; empty means no category. Screened by [StoreCategory.clean]. */
    val category: String = "",
    /** Store-declared changelog for this version (plain text); empty means none. */
    val changelog: String = "",
) {
    /**
     * These key names must match the ones fromJson reads.
     */
    internal fun write(j: OrderedJson): OrderedJson = j.obj {
        put("id", id)
        put("name", name)
        put("version", version)
        put("security_version", securityVersion)
        put("icon", icon)
        put("description", description)
        put("publisher", publisher)
        put("developer", developer)
        put("sha256", sha256)
        put("size", size)
        put("file", file)
        arr("permissions") { permissions.forEach { value(it) } }
        arr("network_hosts") { networkHosts.forEach { value(it) } }
        put("min_lios", minLios)
        put("builtin", builtin)
        // An empty category or changelog is left out, and fromJson reads a missing key back as "",
        // so the entry round-trips unchanged. Both lists are always written, even when empty.
        if (category.isNotEmpty()) put("category", category)
        if (changelog.isNotEmpty()) put("changelog", changelog)
    }

    companion object {
        /** Cap on the length of a carried changelog. */
        const val MAX_CHANGELOG = 500

        /**
         * id, name, version, publisher, sha256, size and file are required, and getString/getLong
         * throw JSONException when they are absent. The other keys fall back to 0, "", false or
         * "1.0".
         */
        fun fromJson(j: JSONObject): StoreEntry {
            // Missing arrays read as empty lists.
            fun list(key: String): List<String> =
                j.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

            // Unlike of, the changelog here is cut to MAX_CHANGELOG without trimming: an
            // 800-character changelog keeps its first 500 characters.
            return StoreEntry(
                id = j.getString("id"),
                name = j.getString("name"),
                version = j.getString("version"),
                securityVersion = j.optLong("security_version"),
                icon = j.optString("icon"),
                description = j.optString("description"),
                publisher = j.getString("publisher"),
                developer = j.optString("developer"),
                sha256 = j.getString("sha256"),
                size = j.getLong("size"),
                file = j.getString("file"),
                permissions = list("permissions"),
                networkHosts = list("network_hosts"),
                minLios = j.optString("min_lios", "1.0"),
                builtin = j.optBoolean("builtin"),
                // The category is screened and the changelog truncated at parse time.
                category = StoreCategory.clean(j.optString("category")),
                changelog = j.optString("changelog").take(MAX_CHANGELOG),
            )
        }

        /** Builds an entry from a `.lapp` package. The app's declared min_lios overrides the [minLios] hint
         * when it is a valid version; [category] is screened and [changelog] trimmed and truncated. */
        fun of(bytes: ByteArray, file: String, builtin: Boolean = false, minLios: String = "1.0",
               category: String = "", changelog: String = ""): StoreEntry {
            val pkg = LappPackage.read(bytes)
            val m = pkg.manifest
            // A manifest that fails to parse as JSON yields "" here, so the caller's minLios hint
            // is used; a declared value wins only when LiosVersion.isValid accepts it.
            val declared = runCatching { JSONObject(pkg.manifestJson).optString("min_lios") }.getOrDefault("")
            // sha256 and size cover the whole package bytes as given, not only the manifest.
            return StoreEntry(
                id = m.id,
                name = m.name,
                version = m.version,
                securityVersion = m.securityVersion,
                icon = m.icon,
                description = m.description,
                publisher = pkg.publisherFingerprint,
                developer = pkg.developerName,
                sha256 = LappPackage.hex(LappPackage.sha256(bytes)),
                size = bytes.size.toLong(),
                file = file,
                permissions = m.permissions.map { it.id },
                networkHosts = m.networkHosts,
                minLios = declared.takeIf(LiosVersion::isValid) ?: minLios,
                builtin = builtin,
                category = StoreCategory.clean(category),
                changelog = changelog.trim().take(MAX_CHANGELOG),
            )
        }
    }
}
