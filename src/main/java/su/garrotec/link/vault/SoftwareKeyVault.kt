/*
 * Keeps P-256 signing keys in a sealed record per alias. The caller supplies the storage through
 * read and write and the protection through seal and unseal. create makes a key, seals a JSON
 * record holding a format tag, the purpose and both keys in Base64, and writes it. open reverses
 * this: it reads, unseals, checks the tag and purpose and restores the signer. Any failure along
 * the way gives null, not an exception. The Key objects returned keep the signer in memory, so
 * later signing touches no storage.
 */
package su.garrotec.link.vault

import org.json.JSONObject
import su.garrotec.link.device.SoftwareSigner
import su.garrotec.link.identity.b64
import su.garrotec.link.identity.unb64
import su.garrotec.lios.host.vault.ALIAS

/**
 * Программное хранилище: ключ P-256 подписи лежит запечатанной записью, которую хранят [read] и
 * [write] (`null` — удалить), а запечатывают [seal] и [unseal].
 */
class SoftwareKeyVault(
    private val read: (alias: String) -> ByteArray?,
    private val write: (alias: String, bytes: ByteArray?) -> Unit,
    private val seal: (ByteArray) -> ByteArray,
    private val unseal: (ByteArray) -> ByteArray?,
) : HardwareKeyVault {
    override val name: String = "программное хранилище"

    override fun protection(): KeyProtection = KeyProtection.SOFTWARE_SEALED

    override fun open(alias: String, purpose: KeyPurpose): VaultKey? {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // A missing record or one that unseal rejects both give null.
        val plain = read(alias)?.let(unseal) ?: return null
        // Another sealed blob put in place of the key file has no format tag and opens as nothing.
        return runCatching {
            val json = JSONObject(String(plain, Charsets.UTF_8))
            // This return leaves open itself, since runCatching is inline, so a record with
            // another format or purpose gives null.
            if (json.getString("format") != FORMAT || json.getString("purpose") != purpose.name) return null
            // restore throws if the two keys do not form a pair, and getOrNull turns that into
            // null as well.
            Key(alias, purpose, SoftwareSigner.restore(unb64.decode(json.getString("private")), unb64.decode(json.getString("public"))))
        }.getOrNull()
    }

    override fun create(alias: String, purpose: KeyPurpose): VaultKey {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // Only signing keys can be created here, so a caller asking for AGREE gets an
        // IllegalArgumentException.
        require(purpose == KeyPurpose.SIGN) { "в программном хранилище — только ключи подписи" }
        val signer = SoftwareSigner.generate()
        val record = JSONObject()
            .put("format", FORMAT)
            .put("purpose", purpose.name)
            .put("private", b64.encodeToString(signer.exportPrivate()))
            .put("public", b64.encodeToString(signer.publicKey))
        // Any record already stored under the alias is overwritten.
        write(alias, seal(record.toString().toByteArray(Charsets.UTF_8)))
        return Key(alias, purpose, signer)
    }

    override fun delete(alias: String) {
        require(ALIAS.matches(alias)) { "имя ключа: $alias" }
        // A null write deletes the record, following the contract of write.
        write(alias, null)
    }

    private class Key(
        override val alias: String,
        override val purpose: KeyPurpose,
        private val signer: SoftwareSigner,
    ) : VaultKey {
        override val protection = KeyProtection.SOFTWARE_SEALED
        override val publicKey: ByteArray get() = signer.publicKey

        override fun sign(data: ByteArray): ByteArray = signer.sign(data)
    }

    private companion object {
        const val FORMAT = "garrotec-software-key/1"
    }
}
