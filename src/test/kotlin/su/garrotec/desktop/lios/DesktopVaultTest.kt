/*
 * Checks DesktopVault, which seals byte blobs with a key file kept in its folder. With no key,
 * nothing opens and no folder is made. A sealed blob opens with any vault on the same folder and
 * with no other, and the key file is readable only by its owner. VaultStorage must pass sealing
 * through to the vault and report a fixed text when the vault cannot be made. Two instances
 * sealing concurrently on one folder must end up sharing a single key file.
 */
package su.garrotec.desktop.lios

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.lios.host.VaultStorage

class DesktopVaultTest {
    @Test
    fun sealedBlobsOpenOnlyWithTheFoldersKey(@TempDir dir: File) {
        val folder = File(dir, "lios")
        val vault = DesktopVault(folder)
        // No key yet: nothing opens and nothing is created.
        assertNull(vault.open(ByteArray(40)))
        assertFalse(folder.exists())

        val plain = "секрет".toByteArray()
        val sealed = vault.seal(plain)
        assertArrayEquals(plain, vault.open(sealed))
        // Sealing the same plaintext twice gives different blobs.
        assertFalse(sealed.contentEquals(vault.seal(plain)))
        assertArrayEquals(plain, DesktopVault(folder).open(sealed))
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(folder, "vault.key").toPath())))

        // Changing only the last byte must make open return null.
        val flipped = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        // A tampered blob, a blob sealed under another folder's key, an empty array and 64 bytes
        // of ones must each give null rather than throw.
        for (bad in listOf(flipped, DesktopVault(File(dir, "other")).seal(plain), ByteArray(0), ByteArray(64) { 1 })) {
            assertNull(vault.open(bad))
        }
        assertTrue(vault.protection.isNotBlank() && vault.protection.length <= 80)

        val storage = VaultStorage { vault }
        assertArrayEquals(plain, storage.open(storage.seal(plain)))
        assertEquals("недоступно", VaultStorage { error("x") }.protection)
    }

    @Test
    fun instancesOnOneFolderShareOneKey(@TempDir dir: File) {
        val a = DesktopVault(dir)
        val b = DesktopVault(dir)
        val pool = Executors.newFixedThreadPool(8)
        // Sixteen seals alternate between the two instances on eight threads, so both may try to
        // create the key at once; each blob is then opened by the other instance.
        val blobs = (0 until 16).map { i -> pool.submit<ByteArray> { (if (i % 2 == 0) a else b).seal(byteArrayOf(i.toByte())) } }
            .map { it.get(10, TimeUnit.SECONDS) }
        pool.shutdown()
        blobs.forEachIndexed { i, blob -> assertArrayEquals(byteArrayOf(i.toByte()), (if (i % 2 == 0) b else a).open(blob)) }
        // Afterwards the folder holds the key file alone.
        assertEquals(listOf("vault.key"), dir.list()!!.toList())
    }
}
