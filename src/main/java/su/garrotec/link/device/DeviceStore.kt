/*
 * Keeps the trusted-device list and this computer's own certificate in memory, and round-trips
 * them through one version-1 JSON document. Every method takes the object's monitor, so callers
 * get copies and whole updates. Changes made here are not saved on their own: the caller must call
 * toJson and store the text itself.
 */
package su.garrotec.link.device

import org.json.JSONArray
import org.json.JSONObject

/**
 * Список доверенных устройств и свой сертификат в JSON. Отозванное устройство остаётся в
 * списке с отметкой, забытое удаляется. Нет или не читается [json] — список пуст.
 */
class DeviceStore(json: String?) {
    private val devices = mutableListOf<TrustedDevice>()

    /**
     * The monitor is the same one the other methods use, so a certificate swap cannot land halfway
     * through toJson.
     */
    @get:Synchronized @set:Synchronized
    var ownCertificate: DeviceCertificate? = null

    init {
        val root = json?.let { runCatching { JSONObject(it) }.getOrNull() }
        // A root with another version is ignored whole, so both the list and the certificate stay
        // empty.
        if (root != null && root.optInt("v") == 1) {
            val list = root.optJSONArray("devices") ?: JSONArray()
            // An entry that does not parse is dropped; the rest stay.
            for (i in 0 until list.length()) {
                list.optJSONObject(i)?.let { d ->
                    runCatching {
                        TrustedDevice(
                            d.getString("name"),
                            d.optString("platform").takeIf { it.isNotEmpty() }?.let(DevicePlatform::valueOf),
                            DeviceKeys.decode(d.getString("key"), DeviceKeys.MAX_KEY)!!,
                            d.getLong("paired"),
                            if (d.has("revoked")) d.getLong("revoked") else null,
                            d.optString("ticket").takeIf { it.isNotEmpty() },
                        )
                    }.getOrNull()?.let(devices::add)
                }
            }
            ownCertificate = DeviceCertificate.fromJson(root.optJSONObject("own_certificate"))
        }
    }

    @Synchronized
    fun all(): List<TrustedDevice> = devices.toList()

    /** `false` — такого устройства нет или оно уже отозвано. */
    @Synchronized
    fun revoke(id: String): Boolean {
        // Only a device that is not yet revoked matches, so revoking the same id a second time
        // returns false and keeps the first timestamp.
        val i = devices.indexOfFirst { it.id == id && it.revokedAt == null }
        if (i < 0) return false
        val d = devices[i]
        // TrustedDevice is rebuilt with every other field copied, because it has no copy method.
        devices[i] = TrustedDevice(d.name, d.platform, d.publicKey, d.pairedAt, System.currentTimeMillis(), d.ticket)
        return true
    }

    @Synchronized
    fun find(id: String): TrustedDevice? = devices.firstOrNull { it.id == id }

    /** Сопряжённый телефон: новый или с новым билетом; прежняя отметка об отзыве сохраняется. */
    @Synchronized
    fun record(publicKey: ByteArray, name: String, ticket: String) {
        val old = find(DeviceKeys.id(publicKey))
        devices.remove(old)
        // Re-pairing keeps the first pairedAt and any earlier revocation, clears the platform to
        // null and moves the device to the end of the list.
        devices += TrustedDevice(name, null, publicKey, old?.pairedAt ?: System.currentTimeMillis(), old?.revokedAt, ticket)
    }

    @Synchronized
    fun forget(id: String) {
        // Unlike revoke, this removes every entry with the id and leaves no trace.
        devices.removeAll { it.id == id }
    }

    /**
     * Null platform, revocation, ticket or certificate are left out of the output, which the init
     * block reads back as the same nulls.
     */
    @Synchronized
    fun toJson(): String = JSONObject()
        .put("v", 1)
        .put("devices", JSONArray(devices.map { d ->
            JSONObject()
                .put("name", d.name)
                .put("platform", d.platform?.name)
                .put("key", DeviceKeys.encode(d.publicKey))
                .put("paired", d.pairedAt)
                .put("revoked", d.revokedAt)
                .put("ticket", d.ticket)
        }))
        .put("own_certificate", ownCertificate?.toJson())
        .toString()
}
