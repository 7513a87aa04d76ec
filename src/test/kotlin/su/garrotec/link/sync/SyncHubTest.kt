/*
 * Runs SyncHub over SyncEngine with an in-memory store. It either joins two hubs so that every
 * message passes as JSON text, or feeds one hub hand-built messages. The first test follows pins,
 * media, removals and app data between phone and desk, then reloads the journal from the same
 * store. The second checks that path-like hashes and blobs whose bytes do not match are refused.
 */
package su.garrotec.link.sync

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SyncHubTest {
	/**
	 * Keeps the journal string and the blobs, keyed by hash, in memory, so a second engine over
	 * the same instance sees what the first saved.
	 */
	private class MemoryStore : SyncStore {
		var journal: String? = null
		val blobs = HashMap<String, ByteArray>()
		override fun load() = journal
		override fun save(journal: String) { this.journal = journal }
		override fun blob(hash: String) = blobs[hash]
		override fun putBlob(hash: String, bytes: ByteArray) { blobs[hash] = bytes }
		override fun blobs() = blobs.keys.toList()
		override fun deleteBlob(hash: String) { blobs.remove(hash) }
	}

	/** Two hubs joined back to back: each frame goes through JSON text, after both are connected. */
	private fun join(a: SyncHub, b: SyncHub) {
		var live = false
		// Messages sent while connect is still running are queued, then replayed in order once
		// both sides are connected.
		val early = ArrayList<() -> Unit>()
		fun to(hub: SyncHub): (JSONObject) -> Unit = { j ->
			val copy = JSONObject(j.toString())
			if (live) hub.onMessage(copy) else early += { hub.onMessage(copy) }
		}
		a.connect(to(b))
		b.connect(to(a))
		live = true
		early.forEach { it() }
	}

	@Test
	fun twoHubsSyncPinsMediaRemovalsAndAppData() {
		val deskStore = MemoryStore()
		// The desk uses manual for its second setting. After the join, the 3-byte photo has its
		// bytes, while the 300 000-byte video is listed without them until mediaFetch pulls it.
		val desk = SyncHub(SyncEngine("desk", deskStore)).apply { setMediaPolicy("all", "manual", "all") }
		val phone = SyncHub(SyncEngine("phone", MemoryStore())).apply { setMediaPolicy("all", "all", "all") }
		var changes = 0
		desk.onChanged = { changes++ }
		phone.setPinned("a1", true)
		val photo = phone.mediaAdd(SyncKind.PHOTO, "cat.jpg", "image/jpeg", byteArrayOf(1, 2, 3))
		val video = phone.mediaAdd(SyncHub.kindOf("video/mp4"), "v.mp4", "video/mp4", ByteArray(300_000) { it.toByte() })
		join(desk, phone)
		assertEquals("сверено", desk.status)
		phone.setPinned("b2", true)
		// The pin made after the join reaches the desk at once and is listed before the older one.
		assertEquals(listOf("b2", "a1"), desk.pinnedChats())
		val items = desk.media().associateBy { it.id }
		assertTrue(items.getValue(photo.id).here)
		assertArrayEquals(byteArrayOf(1, 2, 3), desk.mediaBytes(photo.id))
		assertFalse(items.getValue(video.id).here)
		assertNull(desk.mediaBytes(video.id))
		assertTrue(desk.mediaFetch(video.id))
		assertArrayEquals(phone.mediaBytes(video.id), desk.mediaBytes(video.id))
		assertTrue(desk.media().first { it.id == video.id }.here)
		// Removing on the desk deletes both the entry and the bytes on the phone.
		desk.mediaRemove(photo.id)
		assertEquals(listOf(video.id), phone.media().map { it.id })
		assertNull(phone.mediaBytes(photo.id))
		desk.appStored(SyncAppState.Item("app", "pub", "k", "v"))
		assertEquals(listOf(SyncAppState.Item("app", "pub", "k", "v")), phone.appState())
		assertTrue(changes > 0)
		// The journal survives a new engine over the same store, read only when first needed.
		val again = SyncHub(SyncEngine("desk", deskStore))
		assertEquals(listOf("b2", "a1"), again.pinnedChats())
		// A hub over an empty store reports an empty status.
		assertEquals("", SyncHub(SyncEngine("x", MemoryStore())).status)
	}

	@Test
	fun peerHashesAndBlobsAreChecked() {
		val store = MemoryStore()
		val hub = SyncHub(SyncEngine("desk", store))
		val sent = ArrayList<JSONObject>()
		// mediaFetch returns false before connect and after disconnect. While connected it returns
		// true, even for a hash that no entry names.
		assertFalse(hub.mediaFetch("a".repeat(64)))
		hub.connect { sent += it }
		// An entry whose key and hash are a path is ignored, and a blob_get for that hash is
		// answered with blob_missing.
		val bad = JSONObject().put("dev", "p").put("seq", 1).put("at", 5).put("type", "media").put("key", "../x")
			.put("value", JSONObject().put("hash", "../x").put("kind", "PHOTO").toString())
		hub.onMessage(JSONObject().put("kind", "sync").put("op", "entries").put("entries", listOf(bad)))
		assertTrue(hub.media().isEmpty())
		hub.onMessage(JSONObject().put("kind", "sync").put("op", "blob_get").put("hash", "../x"))
		assertEquals("blob_missing", sent.last().getString("op"))
		// A blob whose bytes do not match its hash is dropped.
		val hash = "b".repeat(64)
		assertTrue(hub.mediaFetch(hash))
		hub.onMessage(JSONObject().put("kind", "sync").put("op", "blob").put("hash", hash)
			.put("offset", 0).put("total", 2).put("data", "AAA="))
		assertNull(hub.mediaBytes(hash))
		assertTrue(store.blobs.isEmpty())
		hub.disconnect()
		assertFalse(hub.mediaFetch(hash))
	}
}
