/*
 * Produces the values used to confirm an established link: a six-digit code taken from the SHA-256
 * of the connection's verification bytes, a random 32-byte ticket, and HMAC-SHA256 proofs keyed by
 * that ticket. The phone and desk proofs differ only in the side label fed to the MAC. Tickets
 * travel as unpadded URL-safe Base64, and proofs are compared with matches.
 */
package su.garrotec.link

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Проверка готового соединения: 32 случайных байта восстановления и два HMAC.
 */
object LinkTrust {
	const val TICKET_BYTES: Int = 32

	private const val PHONE = "phone"
	private const val DESK = "desk"
	private val random = SecureRandom()

	/** Шесть цифр для ручной сверки. */
	fun code(verification: ByteArray): String {
		require(verification.isNotEmpty()) { "у соединения нет отпечатка" }
		val digest = MessageDigest.getInstance("SHA-256").digest(verification)
		var value = 0L
		// The first five digest bytes are packed big-endian into a non-negative 40-bit long, and
		// masking each byte with 0xFF stops sign extension.
		for (i in 0..4) value = (value shl 8) or (digest[i].toLong() and 0xFF)
		// Example: a remainder of 4217 becomes "004217", which the next line returns as "004 217".
		val digits = "%06d".format(value % 1_000_000)
		return "${digits.substring(0, 3)} ${digits.substring(3)}"
	}

	fun newTicket(): ByteArray = ByteArray(TICKET_BYTES).also(random::nextBytes)

	fun phoneProof(ticket: ByteArray, verification: ByteArray): String =
		proof(ticket, PHONE, verification)

	fun deskProof(ticket: ByteArray, verification: ByteArray): String =
		proof(ticket, DESK, verification)

	/**
	 * Gives false for strings of different length.
	 */
	fun matches(expected: String, given: String): Boolean = MessageDigest.isEqual(
		expected.toByteArray(Charsets.US_ASCII),
		given.toByteArray(Charsets.US_ASCII)
	)

	fun encodeTicket(ticket: ByteArray): String =
		Base64.getUrlEncoder().withoutPadding().encodeToString(ticket)

	/**
	 * Bad Base64 throws inside runCatching and becomes null, and so does any decoded length other
	 * than 32.
	 */
	fun decodeTicket(raw: String): ByteArray? =
		raw.runCatching(Base64.getUrlDecoder()::decode).getOrNull()?.takeIf { it.size == TICKET_BYTES }

	private fun proof(ticket: ByteArray, side: String, verification: ByteArray): String {
		require(ticket.size == TICKET_BYTES) { "билет должен быть 32 байта" }
		require(verification.isNotEmpty()) { "у соединения нет отпечатка" }
		val mac = Mac.getInstance("HmacSHA256")
		mac.init(SecretKeySpec(ticket, "HmacSHA256"))
		// Because the side is in the label, the same ticket and verification give different phone
		// and desk proofs.
		mac.update("garrotec-link/3/resume/$side".toByteArray(Charsets.US_ASCII))
		mac.update(verification)
		return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal())
	}
}
