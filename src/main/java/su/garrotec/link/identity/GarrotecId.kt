package su.garrotec.link.identity

import java.security.MessageDigest
import java.util.Base64

fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

/**
 * Each byte gives two lowercase digits, so byte -1 becomes "ff".
 */
fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }

/** Строка "ключ=значение" с экранированием обратной косой черты и переводов строк. */
internal fun line(key: String, value: String): String {
    // Backslashes are escaped first, or the backslash added for each newline would be doubled.
    val escaped = value.replace("\\", "\\\\").replace("\n", "\\n")
    return "$key=$escaped\n"
}

// Base64 без переносов строк.
internal val b64: Base64.Encoder = Base64.getEncoder()
internal val unb64: Base64.Decoder = Base64.getDecoder()
