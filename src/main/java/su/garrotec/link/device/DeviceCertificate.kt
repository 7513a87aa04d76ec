/*
 * Holds one device's signed claim about this computer's key and converts it to and from a
 * versioned JSON object. fromJson accepts only version 1. A missing field, or a key or signature
 * that DeviceKeys.decode rejects against its size limit, makes the whole certificate null instead
 * of partly filled. Nothing here checks the signature.
 */
package su.garrotec.link.device

import org.json.JSONObject

/**
 * Утверждение другого устройства о ключе [subjectKey] этого компьютера; вместе с подписью
 * выписавшего и его открытым ключом.
 */
class DeviceCertificate(
    val subjectKey: ByteArray,
    val issuedAt: Long,
    val issuerKey: ByteArray,
    val signature: ByteArray,
) {
    val issuerId: String get() = DeviceKeys.id(issuerKey)

    fun toJson(): JSONObject = JSONObject()
        .put("v", 1)
        .put("key", DeviceKeys.encode(subjectKey))
        .put("at", issuedAt)
        .put("issuer_key", DeviceKeys.encode(issuerKey))
        .put("sig", DeviceKeys.encode(signature))

    companion object {
        fun fromJson(j: JSONObject?): DeviceCertificate? {
            if (j == null || j.optInt("v") != 1) return null
            return runCatching {
                DeviceCertificate(
                    DeviceKeys.decode(j.getString("key"), DeviceKeys.MAX_KEY)!!,
                    j.getLong("at"),
                    DeviceKeys.decode(j.getString("issuer_key"), DeviceKeys.MAX_KEY)!!,
                    DeviceKeys.decode(j.getString("sig"), DeviceKeys.MAX_SIGNATURE)!!
                )
            }.getOrNull()
        }
    }
}
