/*
 * Connects the sync journal to the link. A local change is recorded in the engine and sent at once
 * as a one-entry "entries" message while a sender is set. On connect each side sends its hello
 * with its have map. The other side answers with the live entries the first side lacks, and those
 * are filtered, merged and acted on. Media bytes travel apart from the journal: a blob_get is
 * answered with ordered Base64 chunks, which collect in incoming and are kept only if their
 * SHA-256 matches the id. The sender, status, policy, local blob set and pending fetches are all
 * guarded by lock.
 */
package su.garrotec.link.sync

import java.io.ByteArrayOutputStream
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.link.identity.hex
import su.garrotec.link.identity.sha256

/**
 * Синхронизация с телефоном поверх журнала [engine]: закреплённые чаты, черновики, настройки,
 * медиа и данные приложений. Кадры связи — JSON с `"kind":"sync"` и `"op"`:
 * hello {have}, entries {entries}, blob_get {hash}, blob {hash, offset, total, data}, blob_missing {hash}.
 * Методы можно звать из разных потоков; отправка и [onChanged] идут вне замка.
 */
class SyncHub(private val engine: SyncEngine) {

	/** Что за файл лежит под медиа-записью; [hash] — SHA-256 байтов. */
	data class MediaRef(val hash: String, val name: String, val mime: String, val size: Long)

	/** Медиа в синхронизации; [here] — байты уже на этом компьютере. */
	data class MediaItem(val id: String, val kind: SyncKind, val here: Boolean, val ref: MediaRef)

	var onChanged: () -> Unit = {}

	private val lock = Any()
	private var send: ((JSONObject) -> Unit)? = null
	private var statusText = ""
	private val policy = HashMap<SyncKind, String>()
	private var localBlobs: MutableSet<String>? = null
	/** Запрошенные у собеседника блобы и то, что из них уже пришло. */
	private val incoming = HashMap<String, ByteArrayOutputStream>()

	/** "" — нет связи; "сверка…" — ждём записи собеседника; "сверено". */
	val status: String get() = synchronized(lock) { statusText }

	fun appState(): List<SyncAppState.Item> = engine.entries(APP).mapNotNull { e ->
		val parts = e.key.split('\n')
		// The key is appId, publisher and key joined by newlines, so any key that does not split
		// into exactly three parts is skipped.
		if (parts.size != 3) null else SyncAppState.Item(parts[0], parts[1], parts[2], e.value)
	}

	fun appStored(item: SyncAppState.Item) {
		val key = "${item.appId}\n${item.publisher}\n${item.key}"
		// An unchanged value records nothing, so it uses no seq and sends nothing.
		if (engine.get(APP, key)?.value == item.value) return
		push(engine.record(APP, key, item.value))
	}

	fun setMediaPolicy(photos: String, videos: String, documents: String) = synchronized(lock) {
		policy[SyncKind.PHOTO] = photos
		policy[SyncKind.VIDEO] = videos
		policy[SyncKind.DOCUMENT] = documents
	}

	/** Не убранные медиа, новые первыми. */
	fun media(): List<MediaItem> {
		val here = synchronized(lock) { local().toSet() }
		// A removed item has an empty value, which JSONObject cannot parse, so removals drop out
		// here.
		return engine.entries(MEDIA).sortedByDescending { it.at }.mapNotNull { e ->
			val j = runCatching { JSONObject(e.value) }.getOrNull() ?: return@mapNotNull null
			val kind = runCatching { SyncKind.valueOf(j.getString("kind")) }.getOrNull() ?: return@mapNotNull null
			MediaItem(e.key, kind, e.key in here, MediaRef(e.key, j.optString("name"), j.optString("mime"), j.optLong("size")))
		}
	}

	fun mediaAdd(kind: SyncKind, name: String, mime: String, bytes: ByteArray): MediaItem {
		val hash = hex(sha256(bytes))
		// The bytes are stored before the entry is recorded, so a peer that asks with blob_get
		// after the push finds them.
		engine.store.putBlob(hash, bytes)
		synchronized(lock) { local().add(hash) }
		val ref = MediaRef(hash, name, mime, bytes.size.toLong())
		val value = JSONObject().put("hash", hash).put("name", name).put("mime", mime)
			.put("size", ref.size).put("kind", kind.name).toString()
		push(engine.record(MEDIA, hash, value))
		return MediaItem(hash, kind, true, ref)
	}

	/** Убрать медиа здесь и у собеседника. */
	fun mediaRemove(id: String) {
		if (!HASH.matches(id)) return
		dropBlob(id)
		// An empty value marks a removal. acceptable lets it through, and the peer's "entries"
		// branch deletes its own blob when the removal wins.
		push(engine.record(MEDIA, id, ""))
	}

	/** false — собеседник не на связи; true — просьба ушла или байты уже здесь. */
	fun mediaFetch(id: String): Boolean {
		if (!HASH.matches(id)) return false
		// Under the lock: bytes already here give true, no link gives false, and a fetch already
		// in flight gives true without asking again. Otherwise an empty buffer is registered so
		// that received will take the chunks. The request itself goes out after the lock is
		// released.
		val out = synchronized(lock) {
			if (id in local()) return true
			val target = send ?: return false
			if (id in incoming) return true
			incoming[id] = ByteArrayOutputStream()
			target
		}
		out(op("blob_get").put("hash", id))
		return true
	}

	fun mediaBytes(id: String): ByteArray? = if (HASH.matches(id)) engine.store.blob(id) else null

	/** Закреплённые чаты, последние закреплённые первыми. */
	fun pinnedChats(): List<String> =
		engine.entries(PIN).filter { it.value.isNotEmpty() }.sortedByDescending { it.at }.map { it.key }

	fun setPinned(pk: String, value: Boolean) {
		val text = if (value) "1" else ""
		// A missing entry counts as "", so unpinning a chat that was never pinned records nothing.
		if ((engine.get(PIN, pk)?.value ?: "") == text) return
		push(engine.record(PIN, pk, text))
	}

	fun setting(key: String): String? = engine.get(SETTING, key)?.value

	fun draft(pk: String): String = engine.get(DRAFT, pk)?.value ?: ""

	fun setDraft(pk: String, text: String) {
		if (draft(pk) == text) return
		push(engine.record(DRAFT, pk, text))
	}

	/** Связь есть: здороваемся своим «что у меня есть». */
	fun connect(send: (JSONObject) -> Unit) {
		synchronized(lock) {
			this.send = send
			statusText = "сверка…"
			// Partial fetches from an earlier link are dropped, because the new peer will not
			// continue them.
			incoming.clear()
		}
		send(op("hello").put("have", JSONObject(engine.have())))
	}

	fun disconnect() = synchronized(lock) {
		send = null
		statusText = ""
		incoming.clear()
	}

	fun onMessage(json: JSONObject) {
		// With no link the message is ignored, even a reply to an earlier request.
		val out = synchronized(lock) { send } ?: return
		when (json.optString("op")) {
			"hello" -> {
				val known = HashMap<String, Long>()
				json.optJSONObject("have")?.let { h -> h.keySet().forEach { known[it] = h.optLong(it) } }
				// Only entries whose seq is above what the peer reports for their device are sent.
				// For example, if the peer knows {A: 5}, A's entry with seq 7 goes and the one
				// with seq 3 does not.
				out(op("entries").put("entries", JSONArray(engine.since(known).map { it.toJson() })))
			}
			"entries" -> {
				val list = json.optJSONArray("entries") ?: JSONArray()
				val valid = (0 until list.length()).mapNotNull { i ->
					list.optJSONObject(i)?.let(SyncEngine.Entry::fromJson)?.takeIf(::acceptable)
				}
				val changed = engine.merge(valid)
				// Only removals that won the merge delete bytes; an older removal that lost to a
				// newer entry leaves the blob in place.
				changed.filter { it.type == MEDIA && it.value.isEmpty() }.forEach { dropBlob(it.key) }
				synchronized(lock) { statusText = "сверено" }
				fetchAutomatic()
				// onChanged runs outside the lock and only when the merge changed something.
				if (changed.isNotEmpty()) onChanged()
			}
			"blob_get" -> {
				val hash = json.optString("hash")
				val bytes = if (HASH.matches(hash)) engine.store.blob(hash) else null
				if (bytes == null) {
					out(op("blob_missing").put("hash", hash))
					return
				}
				var offset = 0
				// The do-while sends at least one chunk, even for an empty blob. A blob of 512000
				// bytes goes as offsets 0, 196608 and 393216, and the last chunk holds 118784
				// bytes.
				do {
					val end = minOf(bytes.size, offset + CHUNK)
					out(op("blob").put("hash", hash).put("offset", offset).put("total", bytes.size)
						.put("data", Base64.getEncoder().encodeToString(bytes.copyOfRange(offset, end))))
					offset = end
				} while (offset < bytes.size)
			}
			"blob" -> received(json)
			"blob_missing" -> synchronized(lock) { incoming.remove(json.optString("hash")) }
		}
	}

	private fun received(json: JSONObject) {
		val hash = json.optString("hash")
		val total = json.optLong("total", -1)
		val data = runCatching { Base64.getDecoder().decode(json.optString("data")) }.getOrNull() ?: return
		val complete = synchronized(lock) {
			val buffer = incoming[hash] ?: return
			// Chunks come in order; a gap or an oversized blob ends this fetch.
			if (json.optLong("offset", -1) != buffer.size().toLong() || total > MAX_BLOB || buffer.size() + data.size > total) {
				incoming.remove(hash)
				return
			}
			buffer.write(data)
			// With total 300000, a first chunk of 196608 bytes waits here, and a second one at
			// offset 196608 with 103392 bytes completes it.
			if (buffer.size().toLong() < total) return
			incoming.remove(hash)
			buffer.toByteArray()
		}
		// Bytes that do not match the id are thrown away; the pending entry is already gone, so
		// another mediaFetch starts over.
		if (hex(sha256(complete)) != hash) return
		engine.store.putBlob(hash, complete)
		synchronized(lock) { local().add(hash) }
		onChanged()
	}

	/** Для видов с политикой "all" просим байты, которых здесь ещё нет. */
	private fun fetchAutomatic() {
		// Items already in incoming are skipped here; mediaFetch checks again under the lock
		// anyway.
		val wanted = synchronized(lock) { media().filter { !it.here && policy[it.kind] == "all" && it.id !in incoming } }
		wanted.forEach { mediaFetch(it.id) }
	}

	/** Чужая запись: известный тип, разумные размеры, медиа — только под верным хешем. */
	private fun acceptable(e: SyncEngine.Entry): Boolean {
		// Limits for someone else's entry: a known type, a non-blank dev of up to 64 characters, a
		// key of up to 512 and a value of up to 64 Ki characters. A media entry must be keyed by a
		// hash, and its value must be empty or JSON with the same hash and a valid kind.
		if (e.type !in TYPES || e.dev.isBlank() || e.dev.length > 64 || e.key.length > 512) return false
		if (e.value.length > 64 * 1024) return false
		if (e.type != MEDIA) return true
		if (!HASH.matches(e.key)) return false
		if (e.value.isEmpty()) return true
		val j = runCatching { JSONObject(e.value) }.getOrNull() ?: return false
		return j.optString("hash") == e.key && runCatching { SyncKind.valueOf(j.getString("kind")) }.isSuccess
	}

	private fun dropBlob(hash: String) {
		engine.store.deleteBlob(hash)
		synchronized(lock) { local().remove(hash) }
	}

	/** Своё изменение при живой связи сразу уходит собеседнику. */
	private fun push(entry: SyncEngine.Entry) {
		val out = synchronized(lock) { send } ?: return
		out(op("entries").put("entries", JSONArray().put(entry.toJson())))
	}

	/**
	 * The blob list is read from the store once, on first use, and then kept up to date by hand.
	 * Every caller holds lock.
	 */
	private fun local(): MutableSet<String> =
		localBlobs ?: engine.store.blobs().filter(HASH::matches).toMutableSet().also { localBlobs = it }

	private fun op(name: String) = JSONObject().put("kind", "sync").put("op", name)

	companion object {
		private const val PIN = "pin"
		private const val DRAFT = "draft"
		private const val SETTING = "setting"
		private const val MEDIA = "media"
		private const val APP = "app"
		private val TYPES = setOf(PIN, DRAFT, SETTING, MEDIA, APP)
		// Media ids must be exactly 64 lowercase hex characters; anything else is refused before
		// any store access.
		private val HASH = Regex("[0-9a-f]{64}")
		private const val CHUNK = 192 * 1024
		private const val MAX_BLOB = 128L * 1024 * 1024

		// Only the image/ and video/ prefixes are recognised; any other type, including an empty
		// one, is a document.
		fun kindOf(mime: String): SyncKind = when {
			mime.startsWith("image/") -> SyncKind.PHOTO
			mime.startsWith("video/") -> SyncKind.VIDEO
			else -> SyncKind.DOCUMENT
		}
	}
}
