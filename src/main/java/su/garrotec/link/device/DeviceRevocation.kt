/*
 * Builds, signs, serializes and checks revocation statements for a device ID. issue signs a
 * newline-joined payload with the issuer's signer, and verify rebuilds that same payload from the
 * stored fields and checks the signature against the carried issuer key. toJson and fromJson move
 * the fields as versioned JSON, with keys and signatures in base64url.
 */
package su.garrotec.link.device

import org.json.JSONObject

/**
 * A signed statement that [deviceId] was revoked at [revokedAt]. It
 * carries the issuer's public key, and verification checks the
 * signature against that key.
 */
class DeviceRevocation(
    val deviceId: String,
    val revokedAt: Long,
    val issuerKey: ByteArray,
    val signature: ByteArray
) {
    /**
     * Recomputed on each read, so it always matches DeviceKeys.id of the carried key.
     */
    val issuerId: String get() = DeviceKeys.id(issuerKey)

    fun verify(): Boolean =
        DeviceKeys.verify(issuerKey, payload(deviceId, revokedAt, issuerKey), signature)

    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("device", deviceId)
        .put("at", revokedAt)
        .put("issuer_key", DeviceKeys.encode(issuerKey))
        .put("sig", DeviceKeys.encode(signature))

    companion object {
        // One field per line: the tag, the device ID, the decimal timestamp (1000 gives "1000")
        // and the base64url issuer key.
        private fun payload(deviceId: String, at: Long, issuerKey: ByteArray): ByteArray =
            listOf(
                "garrotec-device-revoke/1",
                deviceId,
                at.toString(),
                DeviceKeys.encode(issuerKey)
            ).joinToString("\n").toByteArray(Charsets.UTF_8)

        /**
         * Revokes [deviceId], signed by [issuer].
         */
        fun issue(
            issuer: DeviceSigner,
            deviceId: String,
            now: Long = System.currentTimeMillis()
        ) = DeviceRevocation(deviceId, now, issuer.publicKey, issuer.sign(payload(deviceId, now, issuer.publicKey)))

        fun fromJson(j: JSONObject?): DeviceRevocation? {
            // A missing or non-numeric "v" reads as 0 and is refused like any version other than
            // 1.
            if (j == null || j.optInt("v") != 1) return null
            // A missing field throws in getString or getLong, and a refused decode throws at !!,
            // so either gives null; parsing never checks the signature.
            return runCatching {
                // The device ID is cut to 64 characters before it is stored.
                DeviceRevocation(
                    j.getString("device").take(64),
                    j.getLong("at"),
                    DeviceKeys.decode(j.getString("issuer_key"), DeviceKeys.MAX_KEY)!!,
                    DeviceKeys.decode(j.getString("sig"), DeviceKeys.MAX_SIGNATURE)!!
                )
            }.getOrNull()
        }
    }
}
