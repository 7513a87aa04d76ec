package su.garrotec.lios.store

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import su.garrotec.lios.Capability
import su.garrotec.lios.LappPackage
import su.garrotec.lios.TestLapp
import su.garrotec.lios.diagnostics.OrderedJson

class StoreTest {
    private val key: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val fp = LappPackage.fingerprint(key.public.encoded)
    private val now = System.currentTimeMillis()

    private fun entry(id: String, version: String = "1.0", security: Long = 1, publisher: String = fp) =
        StoreEntry(id, "Приложение", version, security, "", "", publisher, "dev", "a".repeat(64), 10, "$id.lapp",
            listOf("clipboard.read", "network.internet"))

    private fun signed(c: StoreCatalog) = StoreCatalog.sign(c, key.private, key.public)

    private fun refused(signed: ByteArray, hw: Long = 0, trusted: Set<String> = setOf(fp)) =
        assertThrows<StoreException> { StoreCatalog.verify(signed, hw, trusted) }.message!!

    @Test
    fun catalogSignatureSequenceAndExpiryChecked() {
        val catalog = StoreCatalog(5, now, listOf(entry("app.two"), entry("app.one")))
        val bytes = signed(catalog)
        val back = StoreCatalog.verify(bytes, 5, setOf(fp))
        assertEquals(catalog.entries.sortedBy { it.id }, back.entries)
        assertEquals(fp, back.signer)
        assertTrue(refused(bytes, hw = 6).endsWith("откат не принимается"))
        assertEquals("Подпись каталога неверна — каталог изменён",
            refused(String(bytes).replace("app.two", "app.twx").toByteArray()))
        assertEquals("Каталог подписан не Garrotec ($fp)", refused(bytes, trusted = emptySet()))
        assertEquals("Каталог из будущего", refused(signed(catalog.copy(generatedAt = now + 25 * 3600_000L))))
        val revoked = catalog.copy(revoked = listOf(Revocation("app.one", fp, reason = "вредоносное")))
        assertEquals("В каталоге отозванное приложение: app.one 1.0", refused(signed(revoked)))
    }

    @Test
    fun orderedJsonGivesSameBytesAndEscapes() {
        val text = "кавычка \" слэш \\ строка\nконец\u0001"
        val catalog = StoreCatalog(1, 2, listOf(entry("app.one").copy(description = text)))
        assertEquals(catalog.toJson(), catalog.copy().toJson())
        val apps = JSONObject(catalog.toJson()).getJSONArray("apps")
        assertEquals(text, apps.getJSONObject(0).getString("description"))
        assertEquals("""{"a":[1,{"b":null}],"c":true}""",
            OrderedJson().obj { arr("a") { value(1); obj { put("b", null) } }; put("c", true) }.toString())
        assertThrows<IllegalStateException> { OrderedJson().obj { value(1) } }
        assertThrows<IllegalArgumentException> { OrderedJson().obj { put("x", 1.5) } }
    }

    @Test
    fun clientRefusesCatalogNotSignedByGarrotec() {
        var cached: ByteArray? = null
        var saved: Long? = null
        val cache = object : CatalogCache {
            override fun read() = cached
            override fun write(signed: ByteArray) { cached = signed }
        }
        val files = mapOf("catalog.lsc" to signed(StoreCatalog(3, now, listOf(entry("app.one")))))
        fun client(src: StoreSource) = StoreClient(listOf(src), { 0L }, { saved = it }, cache)
        assertEquals("Магазин недоступен: встроенный каталог: Каталог подписан не Garrotec ($fp)",
            assertThrows<StoreException> { client(BundledSource { files[it] }).catalog() }.message)
        assertEquals("Магазин недоступен: встроенный каталог: Во встроенном каталоге нет catalog.lsc",
            assertThrows<StoreException> { client(BundledSource { null }).catalog() }.message)
        assertNull(cached)
        assertNull(saved)
    }

    @Test
    fun downloadCheckedAgainstCatalogEntry() {
        val bytes = TestLapp.build()
        val entry = StoreEntry.of(bytes, "a.lapp")
        var served = bytes
        val client = StoreClient(listOf(BundledSource { if (it == "a.lapp") served else null }), { 0L }, {}, object : CatalogCache {
            override fun read(): ByteArray? = null
            override fun write(signed: ByteArray) {}
        })
        val (got, pkg) = client.download(entry)
        assertTrue(got.contentEquals(bytes))
        assertEquals("demo.hello", pkg.manifest.id)
        served = bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        assertEquals("Пакет не сошёлся с каталогом", assertThrows<StoreException> { client.download(entry) }.message)
        // Right bytes, but the catalog names another publisher.
        served = bytes
        assertThrows<StoreException> { client.download(entry.copy(publisher = fp)) }
    }

    @Test
    fun installPlansAndVersionOrder() {
        val installed = InstalledApp("app.one", "1.0", 1, fp, setOf(Capability.CLIPBOARD_READ), dev = false)
        val update = StoreInstall.plan(entry("app.one", "1.1"), installed, 1)
        assertEquals(InstallPlan(PlanKind.UPDATE, setOf(Capability.NETWORK_INTERNET)), update)
        assertEquals(PlanKind.INSTALL, StoreInstall.plan(entry("app.one"), null, 0).kind)
        assertEquals(PlanKind.CURRENT, StoreInstall.plan(entry("app.one", "1.0.0"), installed, 0).kind)
        assertEquals(PlanKind.OLDER, StoreInstall.plan(entry("app.one", "0.9"), installed, 0).kind)
        assertEquals(PlanKind.CONFLICT, StoreInstall.plan(entry("app.one", "1.1", publisher = "0".repeat(16)), installed, 0).kind)
        assertEquals(PlanKind.BLOCKED, StoreInstall.plan(entry("app.one", "1.1", security = 1), installed, 2).kind)
        assertEquals(0, StoreInstall.compareVersions("3.0", "3.0.0"))
        assertTrue(StoreInstall.compareVersions("2.10", "2.9") > 0)
        assertTrue(StoreInstall.compareVersions("x", "1") < 0)
    }
}
