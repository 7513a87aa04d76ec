package su.garrotec.link.device

/**
 * Resume proofs: a device signs the "resume" transcript of a handshake
 * verification, and the peer checks it against the device's known
 * public key.
 */
object DeviceResume {
    fun proof(signer: DeviceSigner, side: String, verification: ByteArray): String =
        DeviceKeys.encode(signer.sign(DeviceKeys.transcript("resume", side, verification)))

    fun verify(publicKey: ByteArray, side: String, verification: ByteArray, proof: String): Boolean {
        val sig = DeviceKeys.decode(proof, DeviceKeys.MAX_SIGNATURE) ?: return false
        return DeviceKeys.verify(publicKey, DeviceKeys.transcript("resume", side, verification), sig)
    }
}
