/*
 * Builds, signs and verifies a store catalog, which is a numbered list of app entries plus
 * revocations. toJson produces a deterministic text with entries sorted by id and revocations
 * sorted by id then publisher. sign wraps that text in an envelope that carries the public key and
 * an SHA256withECDSA signature over a format-prefixed message. verify reverses this: it checks the
 * signer's fingerprint and the signature over the exact embedded text, and only then parses and
 * validates the inner JSON. Callers pass the highest sequence they have accepted back in as
 * highWater, so older catalogs are refused.
 */
package su.garrotec.lios.store

import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.LappPackage
import su.garrotec.lios.LiosTrust
import su.garrotec.lios.diagnostics.OrderedJson

/**
 * Каталог магазина: JSON под ECDSA-подписью Garrotec.
 *
 *  - [sequence] монотонен: клиент принимает только ≥ виденного — откат отсекается;
 *  - каждый [StoreEntry] несёт sha256 своего файла, а сам каталог (с этими хэшами) подписан,
 *    поэтому подмена пакета не остаётся незамеченной.
 */
data class StoreCatalog(
    val sequence: Long,
    val generatedAt: Long,
    val entries: List<StoreEntry>,
    /** Кто подписал (fingerprint) — после проверки всегда из доверенного набора. */
    val signer: String = "",
    /** Отозванное Garrotec. Подписаны вместе с каталогом, проверяются в [verify]. */
    val revoked: List<Revocation> = emptyList(),
) {
    /**
     * This is a linear scan. In a catalog returned by verify, at most one entry can match because
     * duplicate ids are rejected.
     */
    fun get(id: String): StoreEntry? = entries.firstOrNull { it.id == id }

    fun toJson(): String {
        val out = OrderedJson().obj {
            put("format", FORMAT)
            put("sequence", sequence)
            put("generated_at", generatedAt)
            // Sorting makes the output independent of list order, so equal catalogs serialize to
            // identical signed bytes.
            arr("apps") { for (e in entries.sortedBy { it.id }) e.write(this) }
            // Поле только когда отзывы есть — каталоги без отзывов остаются побайтно прежними.
            if (revoked.isNotEmpty()) {
                arr("revoked") {
                    // Revocations are ordered by id and then by publisher, so ties on id still
                    // sort deterministically.
                    for (r in revoked.sortedWith(compareBy({ it.id }, { it.publisher }))) r.write(this)
                }
            }
        }
        return out.toString()
    }

    companion object {
        const val FORMAT = "garrotec-store/1"
        /**
         * This one limit bounds both the apps array and the revoked array in verify.
         */
        const val MAX_APPS = 500
        /**
         * The limit is 8,388,608 bytes, inclusive, and it is the upper bound for each entry's
         * size.
         */
        const val MAX_PACKAGE = 8 * 1024 * 1024L
        /** Допустимое опережение [generatedAt] над текущим временем. */
        private const val CLOCK_SKEW = 24 * 60 * 60 * 1000L

        /**
         * A lowercase letter comes first, followed by 2 to 63 more characters, so ids are 3 to 64
         * characters long: "ab" fails and "abc" passes.
         */
        private val ID = Regex("^[a-z][a-z0-9_.-]{2,63}\$")
        /** Только имя файла .lapp, без разделителей пути. */
        private val FILE = Regex("^[a-z0-9][a-z0-9._-]{0,80}\\.lapp\$")
        /**
         * This matches exactly 64 lowercase hex digits, the length of a hex SHA-256 digest.
         */
        private val HEX64 = Regex("^[0-9a-f]{64}$")

        /** Подписываемые байты: префикс формата и текст каталога. */
        private fun message(catalog: ByteArray): ByteArray =
            "garrotec-store/1\n".toByteArray(Charsets.UTF_8) + catalog

        /**
         * The bytes that are signed are exactly the UTF-8 text stored under "catalog", so verify
         * can check them without serializing again. The embedded key is publicKey's encoded form,
         * and a verifier uses it to check the signature.
         */
        fun sign(catalog: StoreCatalog, privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
            val text = catalog.toJson().toByteArray(Charsets.UTF_8)
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initSign(privateKey)
            signature.update(message(text))
            val sig = signature.sign()
            val b64 = Base64.getEncoder()
            val out = OrderedJson().obj {
                put("format", FORMAT)
                put("catalog", String(text, Charsets.UTF_8))
                put("key", b64.encodeToString(publicKey.encoded))
                put("sig", b64.encodeToString(sig))
            }
            return out.toString().toByteArray(Charsets.UTF_8)
        }

        /**
         * Проверяет подпись и возвращает каталог. Отказ, если ключ не из [trusted],
         * подпись не сходится или номер каталога меньше [highWater] (откат).
         */
        fun verify(
            signed: ByteArray,
            highWater: Long = 0L,
            trusted: Set<String> = LiosTrust.PUBLISHERS,
            now: Long = System.currentTimeMillis(),
        ): StoreCatalog {
            // The size cap of 4,194,304 bytes is applied before any parsing.
            if (signed.size > 4 * 1024 * 1024) throw StoreException("Каталог больше 4 МБ")
            val outer = runCatching { JSONObject(String(signed, Charsets.UTF_8)) }
                .getOrElse { throw StoreException("Каталог не разбирается") }
            if (outer.optString("format") != FORMAT) throw StoreException("Неизвестный формат каталога")

            // The signature is checked against this text exactly as received, and the text is
            // parsed only after that check succeeds.
            val text = outer.optString("catalog").toByteArray(Charsets.UTF_8)
            val b64 = Base64.getDecoder()
            val keyBytes = runCatching { b64.decode(outer.getString("key")) }
                .getOrElse { throw StoreException("В каталоге нет ключа") }
            // Ключ приходит в самом конверте, поэтому его отпечаток обязан быть в [trusted].
            val signer = LappPackage.fingerprint(keyBytes)
            // The fingerprint is taken from the envelope's own key, so a valid signature alone is
            // not enough.
            if (signer !in trusted) {
                throw StoreException("Каталог подписан не Garrotec ($signer)")
            }

            // Every failure here becomes false and produces one error message: a malformed or
            // non-EC key, an undecodable signature or a missing "sig" field.
            val ok = runCatching {
                val kf = KeyFactory.getInstance("EC")
                val publicKey = kf.generatePublic(X509EncodedKeySpec(keyBytes))
                val sig = Signature.getInstance("SHA256withECDSA")
                sig.initVerify(publicKey)
                sig.update(message(text))
                sig.verify(b64.decode(outer.getString("sig")))
            }.getOrDefault(false)
            if (!ok) throw StoreException("Подпись каталога неверна — каталог изменён")

            val j = runCatching { JSONObject(String(text, Charsets.UTF_8)) }
                .getOrElse { throw StoreException("Каталог не разбирается") }
            if (j.optString("format") != FORMAT) throw StoreException("Неизвестный формат каталога")

            // A missing sequence falls back to -1 and is rejected. Equality with highWater is
            // accepted: with highWater 7, sequence 7 passes and 6 fails.
            val sequence = j.optLong("sequence", -1L)
            if (sequence < 0) throw StoreException("У каталога нет номера")
            if (sequence < highWater) {
                throw StoreException(
                    "Каталог старее уже виденного (№$sequence < №$highWater) — откат не принимается"
                )
            }
            val generatedAt = j.optLong("generated_at")
            // CLOCK_SKEW is 86,400,000 ms, one day. If generated_at is absent, it reads as 0 and
            // passes this check.
            if (generatedAt > now + CLOCK_SKEW) throw StoreException("Каталог из будущего")

            // A missing apps array counts as an empty catalog.
            val apps = j.optJSONArray("apps") ?: JSONArray()
            if (apps.length() > MAX_APPS) throw StoreException("В каталоге больше $MAX_APPS приложений")
            // Each entry is parsed and then checked against the patterns and the size range. The
            // first bad entry rejects the whole catalog, and the error reports its 1-based
            // position.
            val entries = (0 until apps.length()).map { i ->
                val e = runCatching { StoreEntry.fromJson(apps.getJSONObject(i)) }
                    .getOrElse { throw StoreException("Строка каталога №${i + 1} не разбирается") }
                if (!ID.matches(e.id)) throw StoreException("Неверный id в каталоге: ${e.id.take(40)}")
                if (!FILE.matches(e.file)) {
                    throw StoreException("Неверное имя файла в каталоге: ${e.file.take(40)}")
                }
                if (!HEX64.matches(e.sha256)) throw StoreException("Неверный sha256 у ${e.id}")
                // A size of zero is rejected, as is anything above MAX_PACKAGE.
                if (e.size !in 1L..MAX_PACKAGE) throw StoreException("Неверный размер у ${e.id}")
                e
            }
            val uniqueIds = entries.map { it.id }.toSet()
            // A smaller set means at least two entries share an id.
            if (uniqueIds.size != entries.size) throw StoreException("В каталоге повторяется id")

            val rev = j.optJSONArray("revoked") ?: JSONArray()
            if (rev.length() > MAX_APPS) throw StoreException("Отзывов в каталоге больше $MAX_APPS")
            // Revocations are parsed after the entries so they can be matched against them. Any
            // entry hit by Revocation.find for its id, publisher and version rejects the catalog.
            val revoked = (0 until rev.length()).map { i ->
                runCatching { Revocation.fromJson(rev.getJSONObject(i)) }.getOrNull()
                    ?: throw StoreException("Отзыв №${i + 1} в каталоге не разбирается")
            }
            // Каталог не может предлагать отозванное приложение.
            entries.firstOrNull { e ->
                Revocation.find(revoked, e.id, e.publisher, e.version) != null
            }?.let { e ->
                throw StoreException("В каталоге отозванное приложение: ${e.id} ${e.version}")
            }

            // signer is the fingerprint that passed the trusted check.
            return StoreCatalog(sequence, generatedAt, entries, signer, revoked)
        }
    }
}
