/*
 * Checks that device identities and the trusted-device list survive being sealed with DesktopVault
 * and reopened. A SoftwareSigner key is exported to JSON, sealed, opened and restored. DeviceStore
 * JSON is then parsed, revoked, sealed, reread and pruned, and the assertions pin which malformed
 * entries are skipped and how revoke, forget and the own certificate persist.
 */
package su.garrotec.link.device

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.lios.DesktopVault

class DeviceStoreTest {
    /** identity.bin as DeskDevices writes and reads it: a sealed JSON of the software key. */
    @Test
    fun softwareIdentityIsSealedAndRestoredAfterARestart(@TempDir dir: File) {
        val fresh = SoftwareSigner.generate()
        val json = JSONObject()
            .put("private", java.util.Base64.getEncoder().encodeToString(fresh.exportPrivate()))
            .put("public", java.util.Base64.getEncoder().encodeToString(fresh.publicKey))
        val file = File(dir, "identity.bin").apply { writeBytes(DesktopVault(dir).seal(json.toString().toByteArray())) }

        val plain = JSONObject(String(DesktopVault(dir).open(file.readBytes())!!))
        val b64 = java.util.Base64.getDecoder()
        // Restoring from the decoded Base64 pair must give the same public key and a signer whose
        // signatures verify under the original key.
        val restored = SoftwareSigner.restore(b64.decode(plain.getString("private")), b64.decode(plain.getString("public")))
        assertArrayEquals(fresh.publicKey, restored.publicKey)
        val data = "данные".toByteArray()
        assertTrue(DeviceKeys.verify(fresh.publicKey, data, restored.sign(data)))
        // This assertion holds only when the test runs on Linux.
        assertEquals(DevicePlatform.LINUX, DevicePlatform.current())
        // A private key with another device's public key is refused, so a fresh key is made instead.
        assertThrows(IllegalArgumentException::class.java) {
            SoftwareSigner.restore(fresh.exportPrivate(), SoftwareSigner.generate().publicKey)
        }
    }

    @Test
    fun trustedDevicesAreRevokedWithASignedRevocationAndForgotten(@TempDir dir: File) {
        // A null or unparsable journal yields an empty store rather than an error.
        assertTrue(DeviceStore(null).all().isEmpty())
        assertTrue(DeviceStore("{oops").all().isEmpty())

        val phone = SoftwareSigner.generate().publicKey
        val issuer = SoftwareSigner.generate().publicKey
        // The second device, with an unknown platform and a two-char key, is dropped on load. The
        // own certificate is kept, and its issuerId is derived from issuer_key.
        val json = """{"v":1,"devices":[{"name":"Телефон","platform":"LINUX","key":"${DeviceKeys.encode(phone)}","paired":5},
            {"name":"bad","platform":"NOPE","key":"AA","paired":1}],
            "own_certificate":{"v":1,"key":"${DeviceKeys.encode(phone)}","at":7,"issuer_key":"${DeviceKeys.encode(issuer)}","sig":"AQ"}}"""
        val store = DeviceStore(json)
        val id = DeviceKeys.id(phone)
        assertEquals(listOf(id), store.all().map { it.id })
        assertEquals(DeviceKeys.id(issuer), store.ownCertificate!!.issuerId)

        // revoke returns true only the first time for a known id; an unknown id or a repeat gives
        // false.
        assertFalse(store.revoke("nope"))
        assertTrue(store.revoke(id))
        assertFalse(store.revoke(id))
        val desk = SoftwareSigner.generate()
        // A revocation issued by a different signer must still verify after a JSON round trip.
        val revocation = DeviceRevocation.issue(desk, id)
        assertTrue(DeviceRevocation.fromJson(revocation.toJson())!!.verify())

        // Sealed on disk the way DeskDevices.save writes trusted.bin, then read back.
        val file = File(dir, "trusted.bin").apply { writeBytes(DesktopVault(dir).seal(store.toJson().toByteArray())) }
        val reread = DeviceStore(DesktopVault(dir).open(file.readBytes())!!.toString(Charsets.UTF_8))
        val device = reread.all().single()
        // A revoked device stays in the store with revokedAt set, and its Cyrillic name and paired
        // time survive the UTF-8 round trip.
        assertEquals("Телефон" to 5L, device.name to device.pairedAt)
        assertNotNull(device.revokedAt)
        assertArrayEquals(issuer, reread.ownCertificate!!.issuerKey)

        // Unlike revoke, forget removes the entry outright. A null own certificate is written so
        // that reloading also gives null.
        reread.forget(id)
        assertTrue(reread.all().isEmpty())
        reread.ownCertificate = null
        assertNull(DeviceStore(reread.toJson()).ownCertificate)
    }
}
