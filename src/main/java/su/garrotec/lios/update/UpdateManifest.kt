package su.garrotec.lios.update

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import su.garrotec.lios.LappPackage
import su.garrotec.lios.LiosTrust
import su.garrotec.lios.diagnostics.OrderedJson

/**
 * Манифест обновления LApp. Обёртка `{format, manifest, key, sig}`, где key —
 * X.509 SPKI EC-ключ (DER, base64), а подпись — SHA256withECDSA над
 * "garrotec-update/1\n" + JSON манифеста.
 *
 * Подписант = издатель ([LappPackage.fingerprint]); он должен входить в доверенный
 * набор издателей (по умолчанию [LiosTrust.PUBLISHERS]).
 * Поля:
 *   format, product, platform, channel, version, security_version,
 *   file, sha256, size, tree_sha256, entry, released_at, notes.
 *
 * Ошибка любого шага проверки → [UpdateException].
 */
data class UpdateManifest(
    val product: String,
    val platform: String,
    val channel: String,
    val version: String,
    val securityVersion: Long,
    val file: String,
    val sha256: String,
    val size: Long,
    val treeSha256: String,
    val entry: String,
    val releasedAt: Long,
    val notes: String = "",
    /** Заполняется при проверке: fingerprint подписавшего ключ. Не из JSON. */
    val signer: String = "",
) {
    /** Сериализовать для подписи (без `signer`). */
    fun toJson(): String = OrderedJson().obj {
        // Keys are written in a fixed order. Verification checks the embedded manifest string byte
        // for byte and never rebuilds it, so reordering fields only affects new signatures.
        put("format", FORMAT)
        put("product", product); put("platform", platform); put("channel", channel)
        put("version", version); put("security_version", securityVersion)
        put("file", file); put("sha256", sha256); put("size", size)
        put("tree_sha256", treeSha256); put("entry", entry)
        put("released_at", releasedAt)
        put("notes", notes)
    }.toString()

    companion object {
        const val FORMAT = "garrotec-update/1"
        /** Имя файла манифеста обновления. */
        const val MANIFEST_FILE = "update.lsu"

        // 2 to 41 characters: a lowercase letter, then lowercase letters, digits or hyphens.
        private val NAME = Regex("^[a-z][a-z0-9-]{1,40}$")
        // Must end in ".zip", with at most 121 characters before it. A leading dot is rejected.
        private val FILE = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,120}\\.zip$")
        private val VERSION = Regex("^\\d{1,4}(\\.\\d{1,4}){0,3}$")
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        // One to five slash-separated segments, each up to 81 characters and starting with a
        // letter or digit.
        private val ENTRY = Regex("^[A-Za-z0-9][A-Za-z0-9._-]{0,80}(/[A-Za-z0-9][A-Za-z0-9._-]{0,80}){0,4}$")
        /** Манифест не совсем из будущего: допуск расхождения часов. */
        private const val CLOCK_SKEW = 24 * 3600 * 1000L
        /** Потолок размера архива обновления: 512 МБ. */
        const val MAX_SIZE = 512L * 1024 * 1024

        // Signing and verification both prefix this domain tag, so the signature cannot be reused
        // for JSON with another purpose.
        private fun message(manifestBytes: ByteArray): ByteArray =
            "garrotec-update/1\n".toByteArray(Charsets.UTF_8) + manifestBytes

        /** Подписать манифест релиза ключом издателя. */
        fun sign(m: UpdateManifest, privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
            val bytes = m.toJson().toByteArray(Charsets.UTF_8)
            val s = Signature.getInstance("SHA256withECDSA")
            s.initSign(privateKey); s.update(message(bytes))
            val sig = s.sign()
            val b64 = Base64.getEncoder()
            return OrderedJson().obj {
                put("format", FORMAT)
                // The manifest is embedded as a string, so verification checks exactly these
                // bytes.
                put("manifest", String(bytes, Charsets.UTF_8))
                put("key", b64.encodeToString(publicKey.encoded))
                put("sig", b64.encodeToString(sig))
            }.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Проверить формат, рамки полей и подпись издателя и вернуть манифест
         * с заполненным `signer`. Бросает [UpdateException].
         *
         * [trusted] — множество ключей издателей, которым верим (по умолчанию —
         * [LiosTrust.PUBLISHERS]). Пустое множество — любой манифест отклоняется.
         */
        fun verify(
            signed: ByteArray,
            trusted: Set<String> = LiosTrust.PUBLISHERS,
            now: Long = System.currentTimeMillis(),
        ): UpdateManifest {
            // Лимит до парсинга: не гнать через org.json мегабайты до проверки подписи.
            if (signed.size > 65536) throw UpdateException("Манифест обновления больше 64 КБ")
            val outer = runCatching { JSONObject(String(signed, Charsets.UTF_8)) }
                .getOrElse { throw UpdateException("Манифест обновления не разбирается") }
            if (outer.optString("format") != FORMAT) throw UpdateException("Неизвестный формат манифеста обновления")
            // A missing manifest becomes empty bytes, and the signature check below then fails.
            val manifestBytes = outer.optString("manifest").toByteArray(Charsets.UTF_8)
            val b64d = Base64.getDecoder()

            // Подписант проверяется по доверенному набору до проверки ECDSA.
            val keyDer = runCatching { b64d.decode(outer.getString("key")) }
                .getOrElse { throw UpdateException("В манифесте нет ключа") }
            // The trust decision uses the fingerprint of the DER key. An empty trusted set rejects
            // everything here.
            val signer = LappPackage.fingerprint(keyDer)
            if (signer !in trusted) throw UpdateException("Обновление подписано не Garrotec ($signer)")

            // Подпись: ключ из манифеста, уже проверенный выше по trusted-set.
            val okSig = runCatching {
                val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyDer))
                val v = Signature.getInstance("SHA256withECDSA")
                v.initVerify(pub); v.update(message(manifestBytes))
                v.verify(b64d.decode(outer.getString("sig")))
            }.getOrDefault(false)
            if (!okSig) throw UpdateException("Подпись обновления неверна — манифест изменён")

            // The inner JSON is parsed only after the signature over its bytes has passed.
            val j = runCatching { JSONObject(String(manifestBytes, Charsets.UTF_8)) }
                .getOrElse { throw UpdateException("Манифест обновления не разбирается") }
            val m = runCatching {
                UpdateManifest(
                    product = j.getString("product"), platform = j.getString("platform"),
                    channel = j.getString("channel"), version = j.getString("version"),
                    securityVersion = j.getLong("security_version"), file = j.getString("file"),
                    sha256 = j.getString("sha256"), size = j.getLong("size"),
                    treeSha256 = j.getString("tree_sha256"), entry = j.getString("entry"),
                    releasedAt = j.getLong("released_at"),
                    notes = j.optString("notes").take(2000), signer = signer,
                )
            }.getOrElse { throw UpdateException("В манифесте обновления не хватает полей") }
            // The signed format must match as well, because the outer format field is not covered
            // by the signature.
            if (j.optString("format") != FORMAT) throw UpdateException("Неизвестный формат манифеста обновления")

            // Рамки всех полей.
            if (!NAME.matches(m.product) || !NAME.matches(m.platform) || !NAME.matches(m.channel))
                throw UpdateException("Неверный продукт, система или канал")
            // The version is truncated to 20 characters so a long value cannot flood the error
            // message.
            if (!VERSION.matches(m.version)) throw UpdateException("Неверная версия: ${m.version.take(20)}")
            if (m.securityVersion !in 0..1_000_000) throw UpdateException("Неверная версия безопасности")
            if (!FILE.matches(m.file)) throw UpdateException("Неверное имя архива")
            if (!HEX64.matches(m.sha256) || !HEX64.matches(m.treeSha256))
                throw UpdateException("Неверный sha256 в манифесте")
            // Zero and negative sizes are rejected, and the upper limit is inclusive.
            if (m.size !in 1..MAX_SIZE) throw UpdateException("Неверный размер архива")
            // Any "." or ".." path segment is rejected.
            if (!ENTRY.matches(m.entry) || m.entry.split('/').any { it == ".." || it == "." })
                throw UpdateException("Неверная точка запуска")
            // Обновление из будущего: дата выпуска позже текущего времени с допуском.
            if (m.releasedAt > now + CLOCK_SKEW) throw UpdateException("Обновление из будущего")
            return m
        }
    }
}
