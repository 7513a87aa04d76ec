package su.garrotec.link.sync

/** Данные приложений LiOS, которые ходят по синхронизации. */
object SyncAppState {
	/** Одно значение [key] приложения [appId] издателя [publisher]. */
	data class Item(val appId: String, val publisher: String, val key: String, val value: String)
}
