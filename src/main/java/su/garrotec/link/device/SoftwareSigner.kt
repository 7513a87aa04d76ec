package su.garrotec.link.device

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec

/** Ключ устройства P-256 в памяти процесса; хранит его тот, кто вызывает [exportPrivate]. */
class SoftwareSigner private constructor(
    private val privateKey: PrivateKey,
    override val publicKey: ByteArray,
) : DeviceSigner {
    /** Закрытый ключ в PKCS#8. */
    fun exportPrivate(): ByteArray = privateKey.encoded

    override fun sign(data: ByteArray): ByteArray = Signature.getInstance(DeviceKeys.ALGORITHM).run {
        initSign(privateKey)
        update(data)
        sign()
    }

    companion object {
        fun generate(): SoftwareSigner {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            return SoftwareSigner(pair.private, pair.public.encoded)
        }

        /** Из PKCS#8 и SPKI; бросает, если байты не читаются или ключи не пара. */
        fun restore(privateKey: ByteArray, publicKey: ByteArray): SoftwareSigner {
            val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKey))
            val signer = SoftwareSigner(key, publicKey.copyOf())
            val probe = "garrotec-device/restore".toByteArray()
            require(DeviceKeys.verify(signer.publicKey, probe, signer.sign(probe))) { "ключи не пара" }
            return signer
        }
    }
}
