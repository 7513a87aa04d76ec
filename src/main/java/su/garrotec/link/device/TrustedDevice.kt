package su.garrotec.link.device

/**
 * Устройство, которому этот компьютер доверяет; [revokedAt] — когда доверие отозвано, [ticket] — билет
 * возобновления связи (Base64), [platform] — null, если устройство её не сообщало.
 */
class TrustedDevice(
    val name: String,
    val platform: DevicePlatform?,
    /** SubjectPublicKeyInfo ключа устройства. */
    val publicKey: ByteArray,
    val pairedAt: Long,
    val revokedAt: Long? = null,
    val ticket: String? = null,
) {
    val id: String get() = DeviceKeys.id(publicKey)
}
