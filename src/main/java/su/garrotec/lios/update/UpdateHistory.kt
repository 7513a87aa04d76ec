/*
 * Keeps an immutable, newest-first list of at most MAX update events and converts it to and from a
 * JSON array.
 */
package su.garrotec.lios.update

import org.json.JSONArray

/** Хроника обновлений (`history.json`), свежие сверху, не длиннее [MAX]. */
class UpdateHistory(events: List<UpdateEvent> = emptyList()) {
    private val list = events.take(MAX)

    fun events(): List<UpdateEvent> = list

    /**
     * Prepends the event. The constructor's take(MAX) then drops the oldest event once there would
     * be 101.
     */
    fun add(event: UpdateEvent): UpdateHistory = UpdateHistory(listOf(event) + list)

    fun toJson(): String = JSONArray(list.map { it.toJson() }).toString()

    companion object {
        const val MAX = 100

        /** Битый файл — пустая хроника. */
        fun fromJson(json: String?): UpdateHistory = runCatching {
            val a = JSONArray(json!!)
            // Entries that are not objects, or that fail to parse, are skipped.
            UpdateHistory((0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(UpdateEvent::fromJson) })
        }.getOrDefault(UpdateHistory())
    }
}
