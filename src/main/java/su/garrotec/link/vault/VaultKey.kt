package su.garrotec.link.vault

import su.garrotec.link.device.DeviceSigner

/**
 * Ключ Vault'а.
 * По умолчанию derive() и sign() кидают UnsupportedOperationException;
 * реализация переопределяет операцию, подходящую ключу.
 */
interface VaultKey : DeviceSigner {
    val alias: String
    val purpose: KeyPurpose
    val protection: KeyProtection

    /** Согласование ключа с открытым ключом собеседника. */
    fun derive(peerPublicKey: ByteArray, info: ByteArray): ByteArray =
        throw UnsupportedOperationException("ключ только для подписи")

    override fun sign(data: ByteArray): ByteArray =
        throw UnsupportedOperationException("ключ только для согласования")
}
