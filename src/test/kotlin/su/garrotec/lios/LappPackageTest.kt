package su.garrotec.lios

import java.util.Base64
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertDoesNotThrow
import org.junit.jupiter.api.assertThrows

class LappPackageTest {
    private val fp = TestLapp.fingerprint

    @Test
    fun readsAndVerifiesASignedPackage() {
        val pkg = LappPackage.read(TestLapp.build(extra = mapOf("assets/logo.png" to byteArrayOf(1))), setOf(fp))
        assertEquals("demo.hello", pkg.manifest.id)
        assertEquals(listOf(Capability.CLIPBOARD_READ), pkg.manifest.permissions)
        assertEquals(SessionType.PERSISTENT, pkg.manifest.session)
        assertEquals(100, pkg.manifest.resources.cpuPercent)
        assertEquals(16, pkg.manifest.memoryMb)
        assertArrayEquals(byteArrayOf(0, 0x61, 0x73, 0x6d), pkg.module.copyOf(4))
        assertTrue(Regex("^[0-9a-f]{16}$").matches(pkg.publisherFingerprint))
        assertEquals(fp, pkg.publisherFingerprint)
        assertEquals("Test", pkg.developerName)
        assertTrue(pkg.trusted)
        assertEquals(setOf("logo.png"), pkg.appFiles("desktop", FormFactor.DESKTOP).keys)
        // LiosTrust holds no key: by default the package reads, untrusted.
        assertFalse(LappPackage.read(TestLapp.build()).trusted)
    }

    @Test
    fun formatFourOverlaysPlatformAndFormVariants() {
        val m = TestLapp.manifest().put("format", 4)
        val files = mapOf(
            "assets/a" to byteArrayOf(1), "assets/b" to byteArrayOf(1),
            "platforms/desktop/assets/a" to byteArrayOf(2), "platforms/android/assets/b" to byteArrayOf(3),
            "forms/desktop/assets/c" to byteArrayOf(4),
        )
        val got = LappPackage.read(TestLapp.build(m, files)).appFiles("desktop", FormFactor.DESKTOP)
        assertEquals(mapOf("a" to 2, "b" to 1, "c" to 4), got.mapValues { it.value[0].toInt() })
    }

    @Test
    fun refusesChangedEscapingUnlistedAndBadPackages() {
        fun refused(bytes: ByteArray) = assertThrows<LappException> { LappPackage.read(bytes, setOf(fp)) }.message!!
        val changed = TestLapp.build { it["app.wasm"] = it.getValue("app.wasm").copyOf().also { b -> b[20] = (b[20] + 1).toByte() } }
        assertTrue("app.wasm изменён" in refused(changed))
        assertTrue("Недопустимый путь" in refused(TestLapp.build { it["../x"] = byteArrayOf(1) }))
        assertTrue("не указан" in refused(TestLapp.build { it["assets/extra"] = byteArrayOf(1) }))
        assertTrue("нет в пакете" in refused(TestLapp.build { it.remove("app.wasm") }))
        // The same signature with another key does not verify.
        val otherKey = java.security.KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public.encoded
        val forged = TestLapp.build {
            val sig = JSONObject(String(it.getValue("signature.json"))).put("key", Base64.getEncoder().encodeToString(otherKey))
            it["signature.json"] = sig.toString().toByteArray()
        }
        assertTrue("Подпись пакета неверна" in refused(forged))
        assertTrue("Неверный id" in refused(TestLapp.build(TestLapp.manifest().put("id", "../x"))))
        assertTrue("Неизвестное разрешение" in refused(TestLapp.build(TestLapp.manifest().put("permissions", listOf("root")))))
        assertTrue("Формат" in refused(TestLapp.build(TestLapp.manifest().put("format", 2))))
        assertTrue("не WebAssembly" in refused(TestLapp.build(extra = mapOf("app.wasm" to "text".toByteArray()))))
        assertTrue("больше 8 МБ" in refused(ByteArray(8 * 1024 * 1024 + 1)))
        assertTrue("не пакет" in refused("not a zip".toByteArray()))
    }

    @Test
    fun securityVersionRollbackIsRefused() {
        val pkg = LappPackage.read(TestLapp.build())
        val e = assertThrows<LappException> { LappPackage.checkSecurityVersion(pkg, 2) }
        assertTrue("1 ниже 2" in e.message!!)
        assertDoesNotThrow { LappPackage.checkSecurityVersion(pkg, 1) }
    }
}
