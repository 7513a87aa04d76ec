/*
 * Provides P-256 crypto for the vault: ECDSA verification, encryption to a public key, and
 * conversion of platform key and signature formats into X.509 SubjectPublicKeyInfo and DER.
 * encryptTo builds a self-contained blob using an ephemeral key pair, ECDH, a SHA-256 derived key
 * and AES-256-GCM. decrypt parses that blob and leaves the key agreement to VaultKey.derive, whose
 * result must equal kdf(ecdh(...)) on the sender side. The object holds no state.
 */
package su.garrotec.link.vault

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Криптография хранилища ключей — чистый JVM, общий для всех платформ.
 */
object KeyVaultCrypto {
    private const val CURVE = "secp256r1"
    private const val P256_ORDER_BYTES = 32

    /** Публичный ключ P-256 из DER SubjectPublicKeyInfo (X.509). */
    fun publicKey(spki: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))

    /**
     * Any exception, such as a malformed SPKI or signature, gives false instead of propagating.
     */
    fun verify(spki: ByteArray, data: ByteArray, signatureDer: ByteArray): Boolean = runCatching {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initVerify(publicKey(spki))
        sig.update(data)
        sig.verify(signatureDer)
    }.getOrDefault(false)

    /**
     * Шифрует [plain] для владельца открытого ключа [recipientSpki]: эфемерный
     * P-256, ECDH → AES-256-GCM, [info] — связывающая информация в AD. Blob
     * самодостаточен (эфемерный ключ + nonce + tag внутри).
     */
    fun encryptTo(recipientSpki: ByteArray, plain: ByteArray, info: ByteArray): ByteArray {
        val eph = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec(CURVE)) }.generateKeyPair()
        // The key is SHA-256(info || Z), which is 32 bytes and so selects AES-256.
        val key = kdf(ecdh(eph, recipientSpki), info)
        // A fresh 12-byte random nonce is made on each call, alongside a fresh ephemeral key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(info)
        }
        // GCM appends the 16-byte tag to the ciphertext.
        val ct = gcm.doFinal(plain)
        val spki = eph.public.encoded
        // Layout is version 1, the SPKI length as two big-endian bytes, the SPKI, the IV, then
        // ciphertext plus tag; a 91-byte P-256 SPKI gives the header 01 00 5B.
        return byteArrayOf(1, (spki.size ushr 8).toByte(), spki.size.toByte()) + spki + iv + ct
    }

    /** Обратное [encryptTo]: расшифровка blob ключом владельца [key]. */
    fun decrypt(key: VaultKey, blob: ByteArray, info: ByteArray): ByteArray {
        require(blob.size > 3 && blob[0] == 1.toByte()) { "не тот формат" }
        // Masking with 0xFF keeps bytes of 0x80 and above from sign-extending.
        val len = ((blob[1].toInt() and 0xFF) shl 8) or (blob[2].toInt() and 0xFF)
        // For len 91 the blob must be longer than 3 + 91 + 12 + 16 = 122 bytes.
        require(len in 60..200 && blob.size > 3 + len + 12 + 16) { "не тот формат" }

        val spki = blob.copyOfRange(3, 3 + len)
        val iv = blob.copyOfRange(3 + len, 3 + len + 12)
        // If derive does not reproduce the sender's key, doFinal throws AEADBadTagException.
        val aesKey = key.derive(spki, info)
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            updateAAD(info)
        }
        // Everything after the IV is decrypted, and GCM checks the tag and the info AAD before
        // returning any plaintext.
        return gcm.doFinal(blob, 3 + len + 12, blob.size - (3 + len + 12))
    }

    internal fun ecdh(own: KeyPair, peerSpki: ByteArray): ByteArray {
        val kx = KeyAgreement.getInstance("ECDH").apply {
            init(own.private)
            doPhase(publicKey(peerSpki), true)
        }
        return kx.generateSecret()
    }

    fun kdf(z: ByteArray, info: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        md.update(info)
        md.update(z)
        return md.digest()
    }

    // === Конверсия ECDSA P1363 (r||s) → RFC 3279 DER ===

    fun p1363ToDer(sig: ByteArray): ByteArray {
        // r and s are 32 bytes each.
        require(sig.size == 2 * P256_ORDER_BYTES) { "подпись P-256 — 64 байта" }
        val body = p1363ToDerInt(sig.copyOfRange(0, P256_ORDER_BYTES)) +
            p1363ToDerInt(sig.copyOfRange(P256_ORDER_BYTES, 2 * P256_ORDER_BYTES))
        // Short-form length is enough because each integer TLV is at most 35 bytes, so the body is
        // at most 70.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    // === ECCPUBLICBLOB ({magic, cbKey} + Qx + Qy) → SubjectPublicKeyInfo ===

    fun eccPublicBlobToSpki(blob: ByteArray): ByteArray {
        // The 8-byte magic and cbKey header is skipped without being checked.
        require(blob.size == 8 + 2 * P256_ORDER_BYTES) { "ожидался ключ P-256" }
        return spki(
            x = blob.copyOfRange(8, 8 + P256_ORDER_BYTES),
            y = blob.copyOfRange(8 + P256_ORDER_BYTES, 8 + 2 * P256_ORDER_BYTES),
        )
    }

    /** Несжатая точка SEC1 (0x04 || X || Y) → SubjectPublicKeyInfo. */
    fun uncompressedPointToSpki(point: ByteArray): ByteArray {
        require(point.size == 1 + 2 * P256_ORDER_BYTES && point[0] == 0x04.toByte()) {
            "ожидалась несжатая точка P-256"
        }
        return spki(point.copyOfRange(1, 1 + P256_ORDER_BYTES), point.copyOfRange(1 + P256_ORDER_BYTES, 1 + 2 * P256_ORDER_BYTES))
    }

    private fun spki(x: ByteArray, y: ByteArray): ByteArray {
        // The curve parameters come from the public key of a throwaway key pair generated on
        // secp256r1.
        val curve = (KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec(CURVE)) }.generateKeyPair().public as ECPublicKey).params
        // The signum 1 makes both coordinates unsigned.
        val spec = ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), curve)
        return KeyFactory.getInstance("EC").generatePublic(spec).encoded
    }

    /** Одно целое DER: TLV 0x02 || длина || big-endian magnitude (минимальный). */
    private fun p1363ToDerInt(b: ByteArray): ByteArray {
        // BigInteger#toByteArray даёт минимальный big-endian с ведущим нулём, если старший бит установлен.
        val v = BigInteger(1, b).toByteArray()
        // v holds at most 33 bytes; an r that starts with 0x80 encodes as 02 21 00 80 …, and
        // leading zero bytes in the input shorten the result.
        return byteArrayOf(0x02, v.size.toByte()) + v
    }
}
