package su.garrotec.lios

import com.dylibso.chicory.wabt.Wat2Wasm
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/** Builds signed .lapp packages for the tests, with a key of their own. */
object TestLapp {
    val keys: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val fingerprint: String = LappPackage.fingerprint(keys.public.encoded)

    /**
     * start: log "hello", then a UI. on_event: kind "x…" loops for ever; kind "a…" runs the
     * host ABI round (store_put/get, fs_write twice — the second over quota logs "over" —
     * and a request); any other kind is logged.
     */
    val APP_WAT = """
        (module
          (import "garrotec" "log" (func %log (param i32 i32)))
          (import "garrotec" "ui" (func %ui (param i32 i32)))
          (import "garrotec" "store_put" (func %put (param i32 i32 i32 i32) (result i32)))
          (import "garrotec" "store_get" (func %get (param i32 i32 i32 i32) (result i32)))
          (import "garrotec" "fs_write" (func %fsw (param i32 i32 i32 i32) (result i32)))
          (import "garrotec" "request" (func %req (param i32 i32 i32 i32) (result i32)))
          (memory 1)
          (global %heap (mut i32) (i32.const 4096))
          (data (i32.const 0) "hello")
          (data (i32.const 16) "kv")
          (data (i32.const 32) "data/n.txt")
          (data (i32.const 48) "clipboard.read")
          (data (i32.const 64) "over")
          (data (i32.const 128) "{\"blocks\":[{\"type\":\"text\",\"text\":\"Hi\"}]}")
          (func (export "alloc") (param i32) (result i32)
            (global.get %heap) (global.set %heap (i32.add (global.get %heap) (local.get 0))))
          (func (export "start") (call %log (i32.const 0) (i32.const 5)) (call %ui (i32.const 128) (i32.const 40)))
          (func (export "on_event") (param i32 i32 i32 i32 i32 i32)
            (if (i32.eq (i32.load8_u (local.get 0)) (i32.const 120)) (then (loop %l (br %l))))
            (if (i32.eq (i32.load8_u (local.get 0)) (i32.const 97)) (then
              (drop (call %put (i32.const 16) (i32.const 1) (i32.const 17) (i32.const 1)))
              (call %log (i32.const 2048) (call %get (i32.const 16) (i32.const 1) (i32.const 2048) (i32.const 16)))
              (drop (call %fsw (i32.const 32) (i32.const 10) (i32.const 0) (i32.const 5)))
              (if (i32.lt_s (call %fsw (i32.const 32) (i32.const 10) (i32.const 0) (i32.const 4000)) (i32.const 0))
                (then (call %log (i32.const 64) (i32.const 4))))
              (drop (call %req (i32.const 48) (i32.const 14) (i32.const 0) (i32.const 0)))
              (return)))
            (call %log (local.get 0) (local.get 1))))
    """

    val appWasm: ByteArray by lazy { wasm(APP_WAT) }

    /** WAT with `%` for `$`, which Kotlin strings keep for templates. */
    fun wasm(wat: String): ByteArray = Wat2Wasm.parse(wat.replace('%', '$'))

    fun manifest(): JSONObject =
        JSONObject("""{"format":3,"id":"demo.hello","name":"Привет","version":"1.0","security_version":1,
            "developer":"Test","entry":"app.wasm","session":"persistent","permissions":["clipboard.read"],
            "network_hosts":["api.example.test"],"resources":{"cpu_percent":100}}""")

    /**
     * A package of [manifest], `app.wasm` and [extra] files, hashed and signed; [change] may
     * alter the files, the signature included, after signing.
     */
    fun build(
        manifest: JSONObject = manifest(),
        extra: Map<String, ByteArray> = emptyMap(),
        change: (MutableMap<String, ByteArray>) -> Unit = {},
    ): ByteArray {
        val files = linkedMapOf("manifest.json" to manifest.toString().toByteArray(), "app.wasm" to appWasm)
        files += extra
        val hashes = JSONObject()
        files.forEach { (k, v) -> hashes.put(k, LappPackage.hex(LappPackage.sha256(v))) }
        val hashesBytes = hashes.toString().toByteArray()
        val signer = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keys.private)
            update("garrotec-lapp/1\n".toByteArray() + hashesBytes)
        }
        val b64 = Base64.getEncoder()
        val signature = JSONObject().put("key", b64.encodeToString(keys.public.encoded)).put("sig", b64.encodeToString(signer.sign()))
        files["hashes.json"] = hashesBytes
        files["signature.json"] = signature.toString().toByteArray()
        change(files)
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
