package su.garrotec.link.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Журнал синхронизации устройства [deviceId]: записи `{dev, seq, at, type, key, value}`.
 * По каждой паре (type, key) действует последняя по (at, dev, seq); перекрытые записи выбрасываются.
 * Журнал читается из [store] при первом обращении, а не в конструкторе.
 */
class SyncEngine(private val deviceId: String, val store: SyncStore) {

	data class Entry(val dev: String, val seq: Long, val at: Long, val type: String, val key: String, val value: String) {
		fun toJson(): JSONObject = JSONObject().put("dev", dev).put("seq", seq).put("at", at)
			.put("type", type).put("key", key).put("value", value)

		internal fun newerThan(other: Entry): Boolean =
			compareValuesBy(this, other, Entry::at, Entry::dev, Entry::seq) > 0

		companion object {
			fun fromJson(j: JSONObject): Entry? = runCatching {
				Entry(j.getString("dev"), j.getLong("seq"), j.getLong("at"), j.getString("type"),
					j.getString("key"), j.getString("value"))
			}.getOrNull()
		}
	}

	private val current = LinkedHashMap<Pair<String, String>, Entry>()
	/** Наибольший seq каждого устройства, что здесь уже видели. */
	private val have = HashMap<String, Long>()
	private var loaded = false

	@Synchronized
	fun entries(type: String): List<Entry> { load(); return current.values.filter { it.type == type } }

	@Synchronized
	fun get(type: String, key: String): Entry? { load(); return current[type to key] }

	/** Новая запись этого устройства; её время не раньше действующей записи того же ключа. */
	@Synchronized
	fun record(type: String, key: String, value: String): Entry {
		load()
		val previous = current[type to key]
		val at = maxOf(System.currentTimeMillis(), (previous?.at ?: 0L) + 1)
		val entry = Entry(deviceId, (have[deviceId] ?: 0L) + 1, at, type, key, value)
		have[deviceId] = entry.seq
		current[type to key] = entry
		save()
		return entry
	}

	/** Принять чужие записи; возвращает те, что изменили действующее состояние. */
	@Synchronized
	fun merge(incoming: List<Entry>): List<Entry> {
		load()
		val changed = ArrayList<Entry>()
		for (entry in incoming) {
			have[entry.dev] = maxOf(have[entry.dev] ?: 0L, entry.seq)
			val previous = current[entry.type to entry.key]
			if (previous == null || entry.newerThan(previous)) {
				current[entry.type to entry.key] = entry
				changed += entry
			}
		}
		if (incoming.isNotEmpty()) save()
		return changed
	}

	@Synchronized
	fun have(): Map<String, Long> { load(); return HashMap(have) }

	/** Действующие записи, которых нет у собеседника, знающего [known]. */
	@Synchronized
	fun since(known: Map<String, Long>): List<Entry> {
		load()
		return current.values.filter { it.seq > (known[it.dev] ?: 0L) }
	}

	private fun load() {
		if (loaded) return
		loaded = true
		val text = store.load() ?: return
		runCatching {
			val json = JSONObject(text)
			val list = json.optJSONArray("entries") ?: JSONArray()
			for (i in 0 until list.length()) {
				val entry = Entry.fromJson(list.getJSONObject(i)) ?: continue
				current[entry.type to entry.key] = entry
			}
			val known = json.optJSONObject("have") ?: JSONObject()
			known.keySet().forEach { have[it] = known.optLong(it) }
		}.onFailure { println("GarrotecLink: журнал синхронизации не прочитан — ${it.message}") }
	}

	private fun save() {
		val json = JSONObject()
			.put("entries", JSONArray(current.values.map { it.toJson() }))
			.put("have", JSONObject(have))
		store.save(json.toString())
	}
}
