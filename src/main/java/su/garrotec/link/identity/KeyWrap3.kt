/*
 * Packs one key, encrypted separately for each of up to ten devices, into a single "W3:"-prefixed
 * Base64 string, and reads it back. wrap writes a version byte, a count, then one record per
 * device: its id, a length and the ciphertext. devices and unwrap both read through parse, which
 * rejects any layout that wrap would not produce. signature and verify build and check a
 * "W3:device:base64" field against the signing key of an active device in an IdentityState.
 */
package su.garrotec.link.identity

import java.io.ByteArrayOutputStream
import java.util.Base64

import su.garrotec.link.vault.KeyVaultCrypto

/**
 * Обёртка ключа для нескольких устройств.
 *
 * Формат (байты): версия(0x03) | count(1, 1..10) | [ id8 | wlen(2,BE) | wrap ]*,
 * где wrap = KeyVaultCrypto.encryptTo(agreeKey устройства, ключ, info) как есть.
 * Строкой: "W3:" + base64(эти байты).
 */
object KeyWrap3 {
    const val PREFIX = "W3:"
    private const val VERSION = 0x03
    private const val ID_BYTES = 8

    fun isWrap(text: String): Boolean = text.startsWith(PREFIX)

    /** Обернуть ключ каждому из перечисленных устройств. */
    fun wrap(
        key: ByteArray,
        devices: Collection<DeviceRecord>,
        info: (deviceId: String) -> ByteArray,
    ): String {
        // Набор должен быть непустым и не больше 10 устройств: parse принимает не больше.
        val target = devices.distinctBy { it.id }
        if (target.isEmpty()) throw IdentityException("некому завернуть ключ")
        if (target.size > 10) throw IdentityException("устройств больше 10")
        val out = ByteArrayOutputStream()
        out.write(VERSION)
        // One byte is enough for the count because the checks above keep it between 1 and 10.
        out.write(target.size)
        for (d in target) {
            val wrap = KeyVaultCrypto.encryptTo(d.agreeKey, key, info(d.id))
            // The id must be 16 hex characters, which become 8 raw bytes; otherwise idBytes throws
            // and nothing is returned.
            out.write(idBytes(d.id))
            // The length is written as two big-endian bytes; for example, a 300-byte wrap is
            // written as 0x01 0x2C.
            out.write((wrap.size ushr 8) and 0xFF)
            out.write(wrap.size and 0xFF)
            out.write(wrap)
        }
        return PREFIX + b64.encodeToString(out.toByteArray())
    }

    /** id устройств, для которых есть обёртка. */
    fun devices(text: String): Set<String> = parse(text).keys

    /** Достать обёртку для своего устройства и раскрыть её. */
    fun unwrap(
        text: String,
        myDevice: String,
        unwrap: (wrap: ByteArray, info: ByteArray) -> ByteArray,
        info: (deviceId: String) -> ByteArray,
    ): ByteArray {
        val wrap = parse(text)[myDevice]
            ?: throw IdentityException("ключ завёрнут не для этого устройства")
        // info is computed from myDevice, so it has to return what wrap's info returned for that
        // same device.
        return unwrap(wrap, info(myDevice))
    }

    /** Поле подписи: "W3:" + id устройства + ":" + base64(DER-подпись). */
    fun signature(device: String, signatureDer: ByteArray): String =
        PREFIX + device + ":" + b64.encodeToString(signatureDer)

    fun verify(state: IdentityState, signatureField: String, data: ByteArray): Boolean {
        if (!signatureField.startsWith(PREFIX)) return false
        val rest = signatureField.removePrefix(PREFIX)
        val dev = rest.substringBefore(':', "")
        // A field without ':' gives an empty device or signature, and bad Base64 gives null; both
        // cases return false instead of throwing.
        val sig = runCatching { unb64.decode(rest.substringAfter(':', "")) }.getOrNull() ?: return false
        if (dev.isEmpty() || sig.isEmpty()) return false
        // An inactive device is rejected even when its record still exists.
        if (!state.isActive(dev)) return false
        val record = state.device(dev) ?: return false
        return KeyVaultCrypto.verify(record.signKey, data, sig)
    }

    private val b64: Base64.Encoder = Base64.getEncoder()
    private val unb64: Base64.Decoder = Base64.getDecoder()

    private fun idBytes(id: String): ByteArray {
        if (id.length != ID_BYTES * 2) throw IdentityException("неверный id устройства")
        val out = ByteArray(ID_BYTES)
        for (i in 0 until ID_BYTES) {
            // Each pair of hex characters becomes one byte, for example "a1" becomes 0xA1; a
            // non-hex pair makes toInt throw NumberFormatException.
            out[i] = id.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    private fun parse(text: String): Map<String, ByteArray> {
        // The 8192-character cap is checked before any decoding.
        if (!text.startsWith(PREFIX) || text.length > 8192) throw IdentityException("это не обёртка W3")
        val b = runCatching { unb64.decode(text.removePrefix(PREFIX)) }.getOrElse {
            throw IdentityException("обёртка повреждена")
        }
        if (b.size < 2 || b[0].toInt() != VERSION) throw IdentityException("неизвестная версия обёртки")
        val count = b[1].toInt() and 0xFF
        // Число устройств: 1..10, как при создании.
        if (count !in 1..10) throw IdentityException("обёртка повреждена")
        val out = LinkedHashMap<String, ByteArray>()
        var p = 2
        repeat(count) {
            // Each record needs room for its 8-byte id and 2-byte length before either is read.
            if (p + ID_BYTES + 2 > b.size) throw IdentityException("обёртка обрезана")
            // Ids come back as lowercase hex from hex(), and LinkedHashMap keeps them in written
            // order.
            val id = hex(b.copyOfRange(p, p + ID_BYTES)).also { p += ID_BYTES }
            val wlen = ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF); p += 2
            if (wlen == 0 || p + wlen > b.size) throw IdentityException("обёртка обрезана")
            out[id] = b.copyOfRange(p, p + wlen); p += wlen
        }
        // Every byte must be consumed, so any data after the last record is rejected.
        if (p != b.size) throw IdentityException("лишние байты в обёртке")
        return out
    }
}
