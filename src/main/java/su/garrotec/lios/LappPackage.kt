/*
 * Checks a .lapp ZIP end to end and exposes its verified content. read caps the raw size and
 * unpacks it with entry, size and path limits. It then checks the ECDSA signature over a fixed
 * prefix plus hashes.json, and the SHA-256 of every other entry against hashes.json in both
 * directions. Only after that does it parse the manifest, accept format 3 or 4 and require a wasm
 * module at the entry path. The result records the signer's fingerprint and whether it is in the
 * trusted set. appFiles later overlays the asset folders for one platform and form.
 */
package su.garrotec.lios

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * A verified .lapp package: a ZIP with `manifest.json`, the wasm module named by the manifest's
 * `entry`, `assets/…`, `hashes.json` (the SHA-256 of every other entry) and `signature.json`
 * (the developer's EC P-256 key and its signature over `garrotec-lapp/1\n` + hashes.json).
 * Format 4 adds variants in `platforms/<platform>/assets/…` and `forms/<form>/assets/…`.
 */
class LappPackage private constructor(
    val manifest: LappManifest,
    val manifestJson: String,
    val module: ByteArray,
    val publisherFingerprint: String,
    val developerName: String,
    val trusted: Boolean,
    private val format: Int,
    private val files: Map<String, ByteArray>,
) {
    /** The package's assets for [platform] and [form], keyed without `assets/`. */
    fun appFiles(platform: String, form: FormFactor): Map<String, ByteArray> {
        val out = LinkedHashMap<String, ByteArray>()
        // Later layers overwrite earlier ones under the same key. With `assets/logo.png` and
        // `forms/desktop/assets/logo.png`, "logo.png" maps to the form file. Format 3 uses only
        // the base layer, even when variant folders are present.
        val layers = if (format >= 4) listOf("", "platforms/$platform/", "forms/${form.id}/") else listOf("")
        for (layer in layers) {
            val prefix = layer + "assets/"
            for ((path, bytes) in files) if (path.startsWith(prefix)) out[path.removePrefix(prefix)] = bytes
        }
        return out
    }

    companion object {
        val PLATFORMS: Set<String> = setOf("desktop", "android")

        private const val MAX_PACKAGE = 8 * 1024 * 1024
        private const val MAX_ENTRIES = 1000
        private const val MAX_UNPACKED = 32L * 1024 * 1024
        private const val MANIFEST = "manifest.json"
        private const val HASHES = "hashes.json"
        private const val SIGNATURE = "signature.json"
        private val SIGNED_PREFIX = "garrotec-lapp/1\n".toByteArray(Charsets.UTF_8)

        /**
         * Reads and verifies a package; anything wrong throws [LappException]. A publisher
         * outside [trusted] is no error: the package then reads with `trusted = false`.
         */
        fun read(bytes: ByteArray, trusted: Set<String> = LiosTrust.PUBLISHERS): LappPackage {
            // Checked before unzipping, so an oversized input is never inflated.
            if (bytes.size > MAX_PACKAGE) throw LappException("Пакет больше 8 МБ")
            val files = unzip(bytes)
            val hashesText = files[HASHES] ?: throw LappException("В пакете нет $HASHES")
            // A signature.json that is not valid JSON gets the same message as a missing one.
            val signature = files[SIGNATURE]?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                ?: throw LappException("Пакет не подписан")
            // The key is Base64 DER in X.509 form; its raw bytes later give the publisher
            // fingerprint.
            val key = runCatching { Base64.getDecoder().decode(signature.getString("key")) }
                .getOrElse { throw LappException("В подписи пакета нет ключа") }
            // Any exception here, from a bad key encoding to bad Base64 in `sig`, counts as an
            // unverified signature.
            val verified = runCatching {
                val verifier = Signature.getInstance("SHA256withECDSA")
                verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(key)))
                // The signed message is the exact bytes of hashes.json after the prefix, so
                // changing any byte of it breaks the signature.
                verifier.update(SIGNED_PREFIX + hashesText)
                verifier.verify(Base64.getDecoder().decode(signature.getString("sig")))
            }.getOrDefault(false)
            if (!verified) throw LappException("Подпись пакета неверна")

            // hashes.json is parsed only after its signature has checked out.
            val hashes = runCatching { JSONObject(String(hashesText, Charsets.UTF_8)) }
                .getOrElse { throw LappException("$HASHES не разбирается") }
            // Both differences must be empty, so files and hash entries match one to one; the
            // hashes and signature files are themselves unlisted.
            val listed = files.keys - setOf(HASHES, SIGNATURE)
            (listed - hashes.keySet()).firstOrNull()?.let { throw LappException("Файл $it не указан в $HASHES") }
            (hashes.keySet() - listed).firstOrNull()?.let { throw LappException("Файла ${it.take(120)} нет в пакете") }
            for (path in listed) {
                // hex yields lowercase, so an uppercase digest in hashes.json counts as a
                // mismatch.
                if (hashes.optString(path) != hex(sha256(files.getValue(path)))) {
                    throw LappException("Файл $path изменён: сумма не сходится")
                }
            }

            val manifestText = files[MANIFEST]?.toString(Charsets.UTF_8) ?: throw LappException("В пакете нет $MANIFEST")
            val raw = runCatching { JSONObject(manifestText) }.getOrElse { throw LappException("Манифест не разбирается") }
            val manifest = LappManifest.parse(raw)
            // Read from the raw JSON after LappManifest.parse, so manifest errors are reported
            // first. A missing format reads as 0 and is refused.
            val format = raw.optInt("format")
            if (format != 3 && format != 4) throw LappException("Формат пакета $format не поддерживается")
            val module = files[manifest.entry] ?: throw LappException("В пакете нет программы ${manifest.entry.take(120)}")
            // Requires at least 8 bytes (the header plus version) and the `\0asm` magic at the
            // start.
            if (module.size < 8 || !module.copyOfRange(0, 4).contentEquals(WASM_MAGIC)) {
                throw LappException("${manifest.entry.take(120)} — не WebAssembly")
            }
            // An unknown signer is not an error here; the package only reads as untrusted.
            val fingerprint = fingerprint(key)
            return LappPackage(
                manifest = manifest,
                manifestJson = manifestText,
                module = module,
                publisherFingerprint = fingerprint,
                developerName = raw.optString("developer").take(80),
                trusted = fingerprint in trusted,
                format = format,
                files = files,
            )
        }

        /** Throws [LappException] when [pkg]'s security version is below [highWater] (a rollback). */
        fun checkSecurityVersion(pkg: LappPackage, highWater: Long) {
            // An equal security version passes; only a strictly lower one counts as a rollback.
            if (pkg.manifest.securityVersion < highWater) {
                throw LappException("Откат запрещён: версия безопасности ${pkg.manifest.securityVersion} ниже $highWater")
            }
        }

        /** A publisher's fingerprint: 16 lowercase hex of the SHA-256 of its X.509 key. */
        fun fingerprint(keyDer: ByteArray): String = hex(sha256(keyDer)).take(16)

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Two lowercase hex digits per byte: a 32-byte digest becomes 64 chars, and byte -1 prints
         * as "ff".
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        private val WASM_MAGIC = byteArrayOf(0, 0x61, 0x73, 0x6d)

        private fun unzip(bytes: ByteArray): Map<String, ByteArray> {
            val files = LinkedHashMap<String, ByteArray>()
            var total = 0L
            try {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val name = entry.name
                        // A trailing `/` is dropped before the check so that directory entries
                        // pass. An absolute name, `..` or a backslash rejects the whole package.
                        if (!CellFs.safeRelative(name.removeSuffix("/"))) throw LappException("Недопустимый путь в пакете: ${name.take(120)}")
                        if (entry.isDirectory) continue
                        // A repeated name is refused rather than letting the later copy win.
                        if (name in files) throw LappException("Файл $name в пакете дважды")
                        if (files.size >= MAX_ENTRIES) throw LappException("В пакете больше $MAX_ENTRIES файлов")
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = zip.read(buf)
                            if (n < 0) break
                            // This counts the bytes actually inflated across all entries, not the
                            // sizes the ZIP headers claim, so the 32 MiB cap holds however the
                            // headers are set.
                            total += n
                            if (total > MAX_UNPACKED) throw LappException("Пакет распаковывается больше чем в 32 МБ")
                            out.write(buf, 0, n)
                        }
                        files[name] = out.toByteArray()
                    }
                }
            } catch (e: LappException) {
                throw e
            } catch (e: Exception) {
                throw LappException("Пакет повреждён: ${e.message ?: e.javaClass.simpleName}")
            }
            // Also catches input with no readable ZIP entries.
            if (files.isEmpty()) throw LappException("Это не пакет .lapp")
            return files
        }
    }
}
