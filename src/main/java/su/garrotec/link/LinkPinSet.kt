package su.garrotec.link

/** Пришитые пины сервера связи: `sha256/<base64 SHA-256 открытого ключа>`, как у LinkWatch.pin. */
object LinkPinSet {
	// The pins of the server's own root key are not known yet, so the set is empty: until they are
	// added, every chain shown for this host counts as not ours.
	private val pins: Map<String, Set<String>> = mapOf(
		"link-server.example" to emptySet(),
	)

	fun isPinned(host: String): Boolean = host in pins

	/** Совпал ли хоть один пин цепи с пинами адреса. */
	fun matches(host: String, pins: List<String>): Boolean {
		val known = this.pins[host] ?: return false
		return pins.any { it in known }
	}
}
