package su.garrotec.link.sync

/** Где синхронизация держит журнал и блобы; [hash] — SHA-256 блоба, 64 строчных hex. */
interface SyncStore {
	fun load(): String?
	fun save(journal: String)
	fun blob(hash: String): ByteArray?
	fun putBlob(hash: String, bytes: ByteArray)
	fun blobs(): List<String>
	fun deleteBlob(hash: String)
}
