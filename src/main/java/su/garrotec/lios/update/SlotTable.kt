/*
 * Records which of the two A/B slots to boot and, for each slot, its build, tree hash and trial
 * state. It converts all of this to and from a JSON string. Every change builds a new table.
 * fromJson copes with a missing or broken file, and a slot with a broken entry is left out of the
 * map.
 */
package su.garrotec.lios.update

import org.json.JSONObject

/**
 * Таблица слотов (`slots.json`): какой слот грузить и что в каждом лежит.
 * Неизменяемая: [with] и [boot] дают новую таблицу.
 */
class SlotTable(
    val boot: Slot? = null,
    val slots: Map<Slot, Entry> = emptyMap(),
) {
    /**
     * Written in lowercase in JSON and uppercased again when read back.
     */
    enum class State { TRIAL, HEALTHY, BAD }

    /** Содержимое слота: версия, точка запуска и хэш дерева файлов, состояние пробы. */
    data class Entry(
        val version: String,
        val securityVersion: Long,
        val entry: String,
        val treeSha256: String,
        val state: State,
        val tries: Int,
        val installedAt: Long,
    )

    operator fun get(slot: Slot): Entry? = slots[slot]

    /**
     * Replaces any earlier entry for the same slot and keeps boot unchanged.
     */
    fun with(slot: Slot, entry: Entry): SlotTable = SlotTable(boot, slots + (slot to entry))

    fun boot(slot: Slot?): SlotTable = SlotTable(slot, slots)

    fun toJson(): String {
        val s = JSONObject()
        slots.forEach { (slot, e) ->
            s.put(
                slot.name,
                JSONObject()
                    .put("version", e.version)
                    .put("security_version", e.securityVersion)
                    .put("entry", e.entry)
                    .put("tree_sha256", e.treeSha256)
                    .put("state", e.state.name.lowercase())
                    .put("tries", e.tries)
                    .put("installed_at", e.installedAt),
            )
        }
        // With no boot slot, boot is written as JSON null. fromJson reads that back as null
        // because the runCatching around Slot.valueOf absorbs the failure.
        return JSONObject().put("boot", boot?.name ?: JSONObject.NULL).put("slots", s).toString()
    }

    companion object {
        /** Нет файла или он битый — пустая таблица; битая запись слота пропускается. */
        fun fromJson(json: String?): SlotTable = runCatching {
            val j = JSONObject(json!!)
            val s = j.optJSONObject("slots") ?: JSONObject()
            val slots = Slot.entries.mapNotNull { slot ->
                val e = s.optJSONObject(slot.name) ?: return@mapNotNull null
                runCatching {
                    // tries and installed_at fall back to 0 when absent. The other five fields
                    // must be present, or the whole slot is dropped.
                    slot to Entry(
                        e.getString("version"), e.getLong("security_version"), e.getString("entry"),
                        e.getString("tree_sha256"), State.valueOf(e.getString("state").uppercase()),
                        e.optInt("tries"), e.optLong("installed_at"),
                    )
                }.getOrNull()
            }.toMap()
            val boot = runCatching { Slot.valueOf(j.getString("boot")) }.getOrNull()
            SlotTable(boot, slots)
        }.getOrDefault(SlotTable())
    }
}
