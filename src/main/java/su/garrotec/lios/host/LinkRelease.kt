/*
 * Builds a release zip from a program folder and writes a signed update manifest for it. pack
 * checks that the folder and its entry file exist and lists the files with TreeHash.files. It
 * writes them into the zip in sorted order, all with one fixed time. It then reads the finished
 * zip back to hash it with SHA-256. The hash, size and tree hash go into an UpdateManifest, which
 * is signed and saved as update.lsu in outDir. The zip file and the manifest are returned
 * together.
 */
package su.garrotec.lios.host

import java.io.File
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import su.garrotec.lios.LappPackage
import su.garrotec.lios.update.TreeHash
import su.garrotec.lios.update.UpdateException
import su.garrotec.lios.update.UpdateManifest

object LinkRelease {
    // Одинаковое время у всех записей, чтобы архив не зависел от времени сборки.
    private val FIXED_TIME = GregorianCalendar(2020, Calendar.JANUARY, 1).timeInMillis

    fun pack(
        appDir: File, outDir: File, version: String, securityVersion: Long, entry: String,
        privateKey: PrivateKey, publicKey: PublicKey, platform: String = LinkSlots.platform(),
        channel: String = "stable", notes: String = "",
    ): Pair<File, UpdateManifest> {
        // Both checks run before outDir is created, so bad input leaves no output behind.
        if (!appDir.isDirectory) throw UpdateException("Нет папки программы ${appDir.path}")
        if (!File(appDir, entry).isFile) throw UpdateException("В папке программы нет $entry")
        val files = TreeHash.files(appDir)
        outDir.mkdirs()
        // The manifest file is this bare file name, so the zip is expected next to update.lsu.
        val artifact = "GarrotecLink-$version-$platform.zip"
        // For example, version "1.4.0" on platform "linux-x64" gives
        // GarrotecLink-1.4.0-linux-x64.zip, and a later run with the same values overwrites it.
        val zip = File(outDir, artifact)
        ZipOutputStream(zip.outputStream().buffered()).use { zos ->
            for (rel in files.keys.sorted()) {
                val e = ZipEntry(rel)
                e.time = FIXED_TIME
                zos.putNextEntry(e)
                File(appDir, rel).inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        // Hashing waits until use has closed the stream, so the zip's central directory is written
        // and the digest covers the complete file on disk.
        val md = MessageDigest.getInstance("SHA-256")
        zip.inputStream().use {
            val b = ByteArray(256 * 1024)
            while (true) {
                val n = it.read(b)
                // read returns -1 only at end of stream; any other count is fed to the digest.
                if (n < 0) break; md.update(b, 0, n)
            }
        }
        // releasedAt is the only field that changes between runs on the same tree. Notes are trimmed
        // and capped at 2000 characters.
        val manifest = UpdateManifest(
            product = "garrotec-link", platform = platform, channel = channel, version = version,
            securityVersion = securityVersion, file = artifact, sha256 = LappPackage.hex(md.digest()),
            size = zip.length(), treeSha256 = TreeHash.of(files), entry = entry,
            releasedAt = System.currentTimeMillis(), notes = notes.trim().take(2000),
        )
        // The manifest is signed with both keys and written last, replacing any earlier update.lsu
        // in outDir.
        File(outDir, "update.lsu").writeBytes(UpdateManifest.sign(manifest, privateKey, publicKey))
        return zip to manifest
    }
}
