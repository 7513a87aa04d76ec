/*
 * Keeps ECDSA signing keys (ECC-256) in a Linux TPM by running tpm2-tools commands through the
 * CommandRunner, with each alias's key blobs stored as files in its own directory. create builds a
 * primary key, creates a child key under it, then loads the child to export its public key as DER.
 * open only reads that stored DER. Every signature recreates the primary and reloads the child
 * through loaded, because the context files are deleted after each use. Any command that exits
 * with a nonzero code throws from exec.
 */
package su.garrotec.lios.host.vault

import java.io.File
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.link.vault.HardwareKeyVault
import su.garrotec.link.vault.KeyProtection
import su.garrotec.link.vault.KeyPurpose
import su.garrotec.link.vault.KeyVaultCrypto
import su.garrotec.link.vault.VaultKey

/**
 * Ключи подписи в TPM под Linux через `tpm2-tools`; файлы каждого ключа лежат в `<dir>/<alias>/`.
 * См. [HostKeyVaults.forThisSystem].
 */
public class LinuxTpmKeyVault(
    private val dir: File,
    private val run: CommandRunner = CommandRunner.SYSTEM,
) : HardwareKeyVault {
    override val name: String = "Linux TPM (tpm2-tools)"

    override fun protection(): KeyProtection = KeyProtection.TPM

    private fun keyDir(alias: String) = File(dir, alias)

    private fun exec(vararg command: String) {
        val (code, out) = run.run(command.toList(), null)
        // check throws IllegalStateException with the command name and at most 200 characters of
        // its output. This aborts the whole operation, but the callers' finally blocks still run.
        check(code == 0) { "${command.first()}: ${out.take(200)}" }
    }

    /** Создает первичный ключ и загружает в TPM дочерний;
     *  промежуточные .ctx файлы удаляются после [block]. */
    private fun <T> loaded(alias: String, block: (File) -> T): T {
        val d = keyDir(alias)
        // The primary is created from the same template as in create, so the TPM derives the same
        // primary key from the owner hierarchy seed. That is what lets tpm2_load accept key.priv,
        // which was wrapped under it.
        exec("tpm2_createprimary", "-C", "o", "-g", "sha256", "-G", "ecc", "-c", File(d, "primary.ctx").path)
        exec(
            "tpm2_load", "-C", File(d, "primary.ctx").path,
            "-u", File(d, "key.pub").path, "-r", File(d, "key.priv").path, "-c", File(d, "key.ctx").path,
        )
        return try {
            block(File(d, "key.ctx"))
        } finally {
            // The finally block removes both context files even when block throws. Only key.pub
            // and key.priv stay on disk between calls.
            File(d, "key.ctx").delete()
            File(d, "primary.ctx").delete()
        }
    }

    override fun open(alias: String, purpose: KeyPurpose): VaultKey? {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        require(purpose == KeyPurpose.SIGN) { "в Linux TPM — только ключи подписи" }
        // A present public.der is taken as a finished key. No TPM command runs here, so a missing
        // or broken key.priv only shows up at sign.
        val pub = File(keyDir(alias), "public.der").takeIf { it.isFile }?.readBytes() ?: return null
        return Key(alias, purpose, pub)
    }

    override fun create(alias: String, purpose: KeyPurpose): VaultKey {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        require(purpose == KeyPurpose.SIGN) { "в Linux TPM — только ключи подписи" }
        // Any earlier key under the same alias is wiped first, so create always replaces the key
        // rather than reusing it.
        val d = keyDir(alias).apply { deleteRecursively(); mkdirs() }
        exec("tpm2_createprimary", "-C", "o", "-g", "sha256", "-G", "ecc", "-c", File(d, "primary.ctx").path)
        exec(
            "tpm2_create", "-C", File(d, "primary.ctx").path, "-G", "ecc256:ecdsa-sha256",
            "-u", File(d, "key.pub").path, "-r", File(d, "key.priv").path,
        )
        val pub = loaded(alias) { ctx ->
            val der = File(d, "public.der")
            exec("tpm2_readpublic", "-c", ctx.path, "-f", "der", "-o", der.path)
            der.readBytes() // X.509 SubjectPublicKeyInfo DER
        }
        return Key(alias, purpose, pub)
    }

    override fun delete(alias: String) {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        keyDir(alias).deleteRecursively()
    }

    private inner class Key(
        override val alias: String,
        override val purpose: KeyPurpose,
        override val publicKey: ByteArray,
    ) : VaultKey {
        override val protection: KeyProtection = KeyProtection.TPM

        override fun sign(data: ByteArray): ByteArray = loaded(alias) { ctx ->
            val d = keyDir(alias)
            val input = File(d, "data.bin").apply { writeBytes(data) }
            val sigFile = File(d, "sig.bin")
            try {
                // `-f plain` дает для ECDSA подпись уже в DER (SEQUENCE из r и s).
                exec(
                    "tpm2_sign", "-c", ctx.path, "-g", "sha256", "-f", "plain",
                    "-o", sigFile.path, input.path,
                )
                sigFile.readBytes()
            } finally {
                input.delete()
                sigFile.delete()
            }
        }
    }

    public companion object {
        /** Есть ли `/dev/tpmrm0` и успешно ли отвечает `tpm2_getcap`. */
        public fun available(run: CommandRunner = CommandRunner.SYSTEM): Boolean =
            File("/dev/tpmrm0").exists() && runCatching {
                // A runner exception is turned into false by runCatching, as is any nonzero exit
                // code.
                run.run(listOf("tpm2_getcap", "properties-fixed"), null).first == 0
            }.getOrDefault(false)
    }
}
