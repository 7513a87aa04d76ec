package su.garrotec.desktop.lios

import java.io.File
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Запечатывание файлов в папке [root] ключом из `<root>/vault.key` (AES-256-GCM). Ключ создаётся
 * при первом [seal] и общий для всех экземпляров на одной папке.
 */
class DesktopVault(private val root: File) {
    val protection: String = "AES-256-GCM, ключ в файле vault.key (доступ только владельцу)"

    @Volatile
    private var key: SecretKeySpec? = null

    /** version | 12-byte nonce | ciphertext with the GCM tag. */
    fun seal(plain: ByteArray): ByteArray {
        val nonce = ByteArray(NONCE).also { random.nextBytes(it) }
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key(create = true), GCMParameterSpec(128, nonce))
            updateAAD(AAD)
        }
        return byteArrayOf(VERSION) + nonce + gcm.doFinal(plain)
    }

    /** `null` для всего, что этим ключом не запечатано или повреждено, и пока ключа нет. */
    fun open(sealed: ByteArray): ByteArray? = runCatching {
        if (sealed.size < 1 + NONCE + 16 || sealed[0] != VERSION) return null
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(create = false) ?: return null, GCMParameterSpec(128, sealed, 1, NONCE))
            updateAAD(AAD)
        }
        gcm.doFinal(sealed, 1 + NONCE, sealed.size - 1 - NONCE)
    }.getOrNull()

    private fun key(create: Boolean): SecretKeySpec? {
        key?.let { return it }
        // One lock for the whole process: several instances may share a folder.
        synchronized(DesktopVault) {
            key?.let { return it }
            val file = File(root, "vault.key")
            if (!file.isFile) {
                if (!create) return null
                write(file)
            }
            val bytes = file.readBytes()
            check(bytes.size == 32) { "vault.key повреждён" }
            return SecretKeySpec(bytes, "AES").also { key = it }
        }
    }

    /** A new key goes to a temporary file first and never replaces a key another process wrote. */
    private fun write(file: File) {
        root.mkdirs()
        val tmp = File.createTempFile("vault", ".tmp", root)
        try {
            ownerOnly(tmp)
            tmp.writeBytes(ByteArray(32).also { random.nextBytes(it) })
            Files.move(tmp.toPath(), file.toPath())
        } catch (_: FileAlreadyExistsException) {
        } finally {
            tmp.delete()
        }
    }

    private fun ownerOnly(f: File) {
        runCatching { Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------")) }
            .onFailure {
                f.setReadable(false, false); f.setReadable(true, true)
                f.setWritable(false, false); f.setWritable(true, true)
            }
    }

    companion object {
        private const val VERSION: Byte = 1
        private const val NONCE = 12
        private val AAD = "garrotec-vault/1".toByteArray()
        private val random = SecureRandom()

        fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().lowercase().startsWith("windows")

        fun isMac(): Boolean = System.getProperty("os.name").orEmpty().lowercase().contains("mac")
    }
}
