package su.garrotec.link.identity

import java.util.Base64

import org.json.JSONObject

import su.garrotec.link.vault.KeyVaultCrypto

/**
 * A key-agreement epoch record: one device's rotated agreement key, signed by
 * that device's existing sign_key. A newer valid epoch replaces the device's
 * agree key in the account state ([applyTo]).
 *
 * The JSON form carries account, device, epoch, agree_key, at and signature;
 * the kem/kem_key/kem_signature fields are only written when a KEM key is
 * present, so an epoch without one looks exactly like a classical epoch.
 * The signature covers the canonical bytes of (account, device, epoch,
 * agree_key, at); the kem signature additionally covers kem and kem_key.
 *
 * A rotation can additionally carry an ML-KEM-768 kem_key. Its part is signed
 * by the device's own sign_key, the same as the classical part, so a forged
 * kem_key does not verify.
 */
data class AgreeEpoch(
    val account: String,
    val device: String,
    val epoch: Int,
    val agreeKey: ByteArray,
    val at: Long,
    val signature: ByteArray,
    /** ML-KEM-768 public key of the rotation — null on a classical rotation. */
    val kemKey: ByteArray? = null,
    /** Signature over the kem part of the rotation — null when kemKey is absent. */
    val kemSignature: ByteArray? = null,
) {
    /** The bytes that the device’s sign_key signs. */
    fun signedBytes(): ByteArray = signedBytes(account, device, epoch, agreeKey, at)

    /**
     * Is this epoch valid against the known account state: right account, device
     * active with a known record, a positive epoch, a decodable agree_key and a
     * signature by the device's sign_key over [signedBytes].
     */
    fun isValidFor(state: IdentityState): Boolean {
        // The cheap checks run first. An epoch of zero or below is never valid, and an inactive
        // device is rejected even when its signature is good.
        if (state.account != account || epoch <= 0 || !state.isActive(device)) return false
        // The verifying sign_key comes from the stored record, so an epoch for an unknown device
        // cannot be verified.
        val rec = state.device(device) ?: return false
        // Any exception while decoding the agree key becomes a rejection, before the signature is
        // checked.
        if (runCatching { KeyVaultCrypto.publicKey(agreeKey) }.isFailure) return false // a decodable agree key
        return KeyVaultCrypto.verify(rec.signKey, signedBytes(), signature)
    }

    /** The record with its agreement key replaced by this epoch's. */
    fun applyTo(record: DeviceRecord): DeviceRecord = record.copy(agreeKey = agreeKey)

    /**
     * Does the rotation carry an ML-KEM-768 key that is well formed and signed by
     * the device's sign_key in [state]? False also when there is no kem part.
     */
    fun kemValidFor(state: IdentityState): Boolean {
        val key = kemKey ?: return false
        // The kem part counts only when both the key and its signature are present.
        val kemSig = kemSignature ?: return false
        val rec = state.device(device) ?: return false
        // The key's shape is checked before its signature is verified.
        if (!PqKem.isPublicKey(key)) return false
        // The kem signature also covers agree_key, epoch and at. A kem part therefore cannot be
        // moved onto another rotation of the same device and still verify.
        return KeyVaultCrypto.verify(rec.signKey, kemSignedBytes(account, device, epoch, agreeKey, key, at), kemSig)
    }

    /** The same epoch without the kem part — used when the kem part turned out
     *  to be broken. */
    fun withoutKem(): AgreeEpoch = copy(kemKey = null, kemSignature = null)

    /**
     * The JSON artifact field by field; the kem fields are added only when both
     * the kem key and its signature are present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("account", account)
        .put("device", device)
        .put("epoch", epoch)
        .put("agree_key", b64.encodeToString(agreeKey))
        .put("at", at)
        .put("signature", b64.encodeToString(signature))
        .apply {
            // When only one of the two is present, the JSON is exactly that of a classical epoch.
            if (kemKey != null && kemSignature != null) {
                put("kem", "ML-KEM-768")
                put("kem_key", b64.encodeToString(kemKey))
                put("kem_signature", b64.encodeToString(kemSignature))
            }
        }

    /**
     * Byte arrays are compared by content, not by identity as the generated data class equals
     * would do. A missing kem key or kem signature compares equal to an empty one.
     */
    override fun equals(other: Any?): Boolean = other is AgreeEpoch &&
        account == other.account && device == other.device && epoch == other.epoch &&
        agreeKey.contentEquals(other.agreeKey) && at == other.at &&
        signature.contentEquals(other.signature) &&
        (kemKey ?: EMPTY).contentEquals(other.kemKey ?: EMPTY) &&
        (kemSignature ?: EMPTY).contentEquals(other.kemSignature ?: EMPTY)

    /**
     * Only device and epoch are hashed. This stays consistent with equals because equal epochs
     * always share both. Epochs that differ only in keys or signatures fall into the same bucket.
     */
    override fun hashCode(): Int = 31 * device.hashCode() + epoch

    companion object {
        /**
         * FORMAT and KEM_FORMAT open their signed bytes and differ, so a classical signature never
         * verifies as a kem signature or the other way round. Changing either string breaks every
         * stored signature.
         */
        const val FORMAT = "garrotec-epoch/1"
        /** The format string of the kem part's signed bytes. */
        const val KEM_FORMAT = "garrotec-epoch-kem/1"
        private val EMPTY = ByteArray(0)

        /**
         * The signed bytes embed this encoding of the keys. Another alphabet or dropping the
         * padding would change those bytes and fail existing signatures.
         */
        private val b64 = Base64.getEncoder() // std + padding
        /**
         * Malformed input makes decode throw IllegalArgumentException.
         */
        private val unb64 = Base64.getDecoder()

        /** One “key=value\n” line, with backslashes and newlines escaped. */
        private fun line(k: String, v: String) = "$k=${v.replace("\\", "\\\\").replace("\n", "\\n")}\n"

        /** The canonical bytes signed for the classical part. */
        fun signedBytes(account: String, device: String, epoch: Int, agreeKey: ByteArray, at: Long): ByteArray =
            (
                line("format", FORMAT) +
                    line("account", account) +
                    line("device", device) +
                    line("epoch", epoch.toString()) +
                    line("agree_key", b64.encodeToString(agreeKey)) +
                    line("at", at.toString())
                ).toByteArray(Charsets.UTF_8)

        /** The canonical bytes of the kem part: the classical fields under
         *  KEM_FORMAT, plus kem and kem_key, with at last. */
        fun kemSignedBytes(
            account: String,
            device: String,
            epoch: Int,
            agreeKey: ByteArray,
            kemKey: ByteArray,
            at: Long,
        ): ByteArray = (
            line("format", KEM_FORMAT) +
                line("account", account) +
                line("device", device) +
                line("epoch", epoch.toString()) +
                line("agree_key", b64.encodeToString(agreeKey)) +
                line("kem", "ML-KEM-768") +
                line("kem_key", b64.encodeToString(kemKey)) +
                line("at", at.toString())
            ).toByteArray(Charsets.UTF_8)

        /**
         * The signer-side constructor: build the epoch and sign it ([sign] is the
         * device’s sign_key function) — and, when [kemKey] is set, sign the kem
         * part with the same function.
         */
        fun create(
            account: String,
            device: String,
            epoch: Int,
            agreeKey: ByteArray,
            sign: (ByteArray) -> ByteArray,
            at: Long = System.currentTimeMillis(),
            kemKey: ByteArray? = null,
        ): AgreeEpoch = AgreeEpoch(
            account, device, epoch, agreeKey, at,
            signature = sign(signedBytes(account, device, epoch, agreeKey, at)),
            kemKey = kemKey,
            kemSignature = kemKey?.let { sign(kemSignedBytes(account, device, epoch, agreeKey, it, at)) },
        )

        /**
         * Parse the JSON artifact. The optional kem fields are taken only together;
         * a broken kem encoding degrades to “no part”, never to a broken classical part.
         */
        fun fromJson(j: JSONObject): AgreeEpoch {
            // The kem key counts only with the expected algorithm name; empty strings count as absent.
            val kemKey = j.optString("kem_key", "").takeIf { it.isNotEmpty() && j.optString("kem", "") == "ML-KEM-768" }
            // An empty signature string counts as absent, just like an empty kem key.
            val kemSig = j.optString("kem_signature", "").takeIf { it.isNotEmpty() }
            // Failures in the classical fields propagate: a missing or mistyped field throws
            // JSONException, and bad Base64 throws IllegalArgumentException. Only the two kem
            // decodes are caught, each on its own, so a kem key can survive with a null signature.
            // kemValidFor then returns false for it.
            return AgreeEpoch(
                account = j.getString("account"),
                device = j.getString("device"),
                epoch = j.getInt("epoch"),
                agreeKey = unb64.decode(j.getString("agree_key")),
                at = j.getLong("at"),
                signature = unb64.decode(j.getString("signature")),
                kemKey = if (kemKey != null && kemSig != null) runCatching { unb64.decode(kemKey) }.getOrNull() else null,
                kemSignature = if (kemKey != null && kemSig != null) runCatching { unb64.decode(kemSig) }.getOrNull() else null,
            )
        }

        /**
         * From the stored epochs only the latest valid one per device counts (the
         * higher epoch wins); epochs below the per-device floor [floor] are
         * dropped, so stored history cannot roll a device's agreement key back.
         */
        fun latestValid(
            state: IdentityState,
            candidates: Collection<AgreeEpoch>,
            floor: (String) -> Int = { 0 },
        ): Map<String, AgreeEpoch> = candidates
            .asSequence()
            .filter { it.isValidFor(state) && it.epoch >= floor(it.device) }
            // A broken kem part is dropped on its own; the classical rotation stays.
            .map { if (it.kemKey != null && !it.kemValidFor(state)) it.withoutKem() else it }
            .groupBy { it.device }
            .mapValues { (_, group) -> group.maxBy { it.epoch } }
    }
}
