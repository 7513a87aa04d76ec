package su.garrotec.link.device

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Device key helpers: wire encoding, public key parsing, signature
 * verification, device IDs and signed transcripts. Signing itself is
 * done through [DeviceSigner].
 */
object DeviceKeys {
    /** Signature algorithm for device keys, SHA256withECDSA. */
    const val ALGORITHM = "SHA256withECDSA"

    // A P-256 SubjectPublicKeyInfo is ~91 bytes, a DER signature at
    // most ~72: anything above these bounds is refused before it
    // reaches the provider.
    const val MAX_KEY = 256
    const val MAX_SIGNATURE = 128

    private val base64Encoder = Base64.getUrlEncoder().withoutPadding()
    private val base64Decoder = Base64.getUrlDecoder()

    /** base64url without padding. */
    fun encode(bytes: ByteArray): String = base64Encoder.encodeToString(bytes)

    /**
     * Decodes base64url. Null if the text is malformed, or the result is
     * empty or longer than [max] bytes.
     */
    fun decode(text: String, max: Int = 4096): ByteArray? = runCatching {
        base64Decoder.decode(text)
    }.getOrNull()?.takeIf { it.isNotEmpty() && it.size <= max }

    /**
     * Parses an EC public key in SPKI (X.509) form. Null for anything
     * oversized, malformed, or not over a 256-bit field.
     */
    fun publicKey(spki: ByteArray): PublicKey? {
        if (spki.size > MAX_KEY) return null
        return runCatching {
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
            // Only keys over a 256-bit field are accepted.
            key.takeIf { it.params.curve.field.fieldSize == 256 }
        }.getOrNull()
    }

    /**
     * Checks [signature] over [data] against the [spki] key. False on
     * an invalid signature, a malformed key, or any provider failure —
     * verification never throws.
     */
    fun verify(spki: ByteArray, data: ByteArray, signature: ByteArray): Boolean {
        if (signature.isEmpty() || signature.size > MAX_SIGNATURE) return false
        val key = publicKey(spki) ?: return false
        return runCatching {
            Signature.getInstance(ALGORITHM).apply {
                initVerify(key)
                update(data)
            }.verify(signature)
        }.getOrDefault(false)
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    /** Canonical device ID: 16 bytes of SHA-256 of the key, lowercase hex. */
    fun id(spki: ByteArray): String = sha256(spki).take(16).joinToString("") { "%02x".format(it) }

    /**
     * Human fingerprint: the same bytes as [id], uppercase, in 4-hex
     * groups separated by spaces.
     */
    fun fingerprint(spki: ByteArray): String =
        sha256(spki).take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")

    /**
     * Transcript to sign: a domain line naming the purpose and the side,
     * followed by [verification].
     */
    fun transcript(purpose: String, side: String, verification: ByteArray): ByteArray {
        val domain = "garrotec-device/1/$purpose/$side\n".toByteArray(Charsets.US_ASCII)
        return domain + verification
    }
}
