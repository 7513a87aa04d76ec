package su.garrotec.link.device

/**
 * A device's signing identity. The public key is exposed; the private
 * key stays with the signer.
 */
interface DeviceSigner {
    /** The DER-encoded SubjectPublicKeyInfo of the device's key. */
    val publicKey: ByteArray

    /**
     * Signs [data] with the device key, returning a DER signature.
     */
    fun sign(data: ByteArray): ByteArray
}
