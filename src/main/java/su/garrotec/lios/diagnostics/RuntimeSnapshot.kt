/*
 * Serializes a runtime snapshot of cells, per-app network counters and interrupted app IDs to a
 * JSON string and parses it back. toJson writes keys through OrderedJson builders and sorts the
 * network and interrupted entries, so equal snapshots produce identical text; cells keep their
 * list order. fromJson reverses the mapping with org.json and returns null instead of throwing.
 */
package su.garrotec.lios.diagnostics

import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.network.NetAccounting

/** Снимок состояния: Cells, сетевые счётчики и прерванные приложения. */
data class RuntimeSnapshot(
    val pid: Long,
    val updatedAt: Long,
    val lios: String = "3.0",
    val cells: List<CellSnapshot> = emptyList(),
    val network: Map<String, NetAccounting.Usage> = emptyMap(),
    /** App IDs прерванных приложений. */
    val interrupted: List<String> = emptyList(),
) {
    fun toJson(): String = OrderedJson().obj {
        put("pid", pid)
        put("updated_at", updatedAt)
        put("lios", lios)
        arr("cells") {
            cells.forEach { c ->
                obj {
                    put("app", c.appId)
                    put("name", c.name)
                    put("state", c.state)
                    put("session", c.session)
                    put("started_at", c.startedAt)
                    put("pid", c.pid)
                    put("cpu_percent", c.cpuPercent)
                    put("memory_kb", c.memoryKb)
                    put("recoverable", c.recoverable)
                }
            }
        }
        arr("network") {
            // toSortedMap orders entries by app ID, so keys b then a are written as a, b; this
            // refers to the array builder that receives each usage object.
            network.toSortedMap().forEach { (app, u) -> usage(this, app, u) }
        }
        arr("interrupted") { interrupted.sorted().forEach { value(it) } }
    }.toString()

    companion object {
        // Any exception makes the result null: the null assertion on a null input, a malformed
        // string, or a missing pid, which getLong requires.
        fun fromJson(json: String?): RuntimeSnapshot? = runCatching {
            val j = JSONObject(json!!)
            // Absent arrays become empty, so a document holding only pid still parses.
            val cells = j.optJSONArray("cells") ?: JSONArray()
            val netArr = j.optJSONArray("network") ?: JSONArray()
            val intArr = j.optJSONArray("interrupted") ?: JSONArray()
            RuntimeSnapshot(
                pid = j.getLong("pid"),
                updatedAt = j.optLong("updated_at"),
                lios = j.optString("lios"),
                cells = (0 until cells.length()).mapNotNull { cells.optJSONObject(it) }.map { c ->
                    CellSnapshot(
                        c.optString("app"), c.optString("name"), c.optString("state"),
                        c.optString("session"), c.optLong("started_at"), c.optLong("pid"),
                        c.optInt("cpu_percent"), c.optLong("memory_kb"), c.optBoolean("recoverable"),
                    )
                },
                network = (0 until netArr.length()).mapNotNull { netArr.optJSONObject(it) }
                    .associate { u ->
                        u.optString("app") to NetAccounting.Usage(
                            u.optInt("requests"), u.optLong("bytes_in"),
                            u.optLong("bytes_out"), u.optInt("denied"),
                        )
                    },
                interrupted = (0 until intArr.length()).map { intArr.optString(it) },
            )
        }.getOrNull()

        /** Добавляет в массив [j] объект сетевых счётчиков приложения [app]. */
        internal fun usage(j: OrderedJson, app: String, u: NetAccounting.Usage): OrderedJson = j.obj {
            // These key names must match the ones fromJson reads, or counters silently fall back
            // to defaults.
            put("app", app)
            put("requests", u.requests)
            put("bytes_in", u.bytesIn)
            put("bytes_out", u.bytesOut)
            put("denied", u.denied)
        }
    }
}
