package su.garrotec.link

/**
 * Разрешения на действия бота на этом компьютере. Ключ — `медиа:отпечаток:действие`;
 * отпечаток — SHA-256 папки программы бота (LinkBotBundle), 64 строчных hex.
 */
object LinkBotGrant {
	/** Действия, которые компьютер умеет выполнять по просьбе бота. */
	val ACTIONS: Set<String> = setOf("clipboard")

	private val fingerprintRule = Regex("[0-9a-f]{64}")

	/** null — просьбу отклонить. */
	fun key(media: String, fingerprint: String, action: String): String? {
		if (!validMedia(media) || !fingerprintRule.matches(fingerprint) || action !in ACTIONS) return null
		return "$media:$fingerprint:$action"
	}

	/** Медиа, у которых есть хоть одно верное разрешение. */
	fun media(grants: Set<String>): Set<String> = grants.mapNotNull { parse(it)?.first }.toSet()

	fun actions(grants: Set<String>, media: String, fingerprint: String): Set<String> =
		grants.mapNotNull(::parse).filter { it.first == media && it.second == fingerprint }.map { it.third }.toSet()

	// The titles file is '|'-separated, so a media id may not hold '|', ':' or a line break.
	private fun validMedia(media: String): Boolean =
		media.isNotBlank() && media.length <= 128 && media.none { it == ':' || it == '|' || it == '\n' || it == '\r' }

	private fun parse(grant: String): Triple<String, String, String>? {
		val parts = grant.split(':')
		if (parts.size != 3) return null
		return Triple(parts[0], parts[1], parts[2]).takeIf { key(it.first, it.second, it.third) == grant }
	}
}
