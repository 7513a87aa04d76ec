/*
 * Tests the update path: packing a signed release, reading it from a folder or an HTTP server,
 * installing it into one of two slots, and booting trial slots with rollback. LinkRelease.pack
 * produces the zip and manifest that DirectoryUpdateSource and HttpsUpdateSource serve.
 * UpdateManifest.verify checks them against trusted key fingerprints, and LinkSlots keeps
 * slots.json and an event history. Several tests write slots.json directly to set up a state
 * before calling boot, so the JSON from SlotTable is the state shared with LinkSlots. LinkBoot
 * holds process-wide state, which two tests read.
 */
package su.garrotec.lios.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.LinkBoot
import su.garrotec.lios.LappPackage
import su.garrotec.lios.update.InstalledBuild
import su.garrotec.lios.update.Slot
import su.garrotec.lios.update.SlotTable
import su.garrotec.lios.update.TreeHash
import su.garrotec.lios.update.UpdateException
import su.garrotec.lios.update.UpdateManifest

class LinkSlotsTest {
    /**
     * The running build: releases packed with 1 as the fourth argument are accepted against it, 0
     * is refused as a rollback, and its version 3.0.0 is what factory.json records.
     */
    private val build = InstalledBuild("garrotec-link", "linux-x64", "3.0.0", 1)
    /**
     * A fresh P-256 key pair signs every release; trusted holds only its fingerprint, which
     * callers must pass because verify and install without it refuse these releases.
     */
    private val key: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val trusted = setOf(LappPackage.fingerprint(key.public.encoded))

    /**
     * Minimal release tree: a start script bin/run.sh and a text file, both carrying text, so the
     * installed script later shows which release landed in a slot.
     */
    private fun appDir(dir: File, text: String) = File(dir, "app").apply {
        File(this, "bin").mkdirs()
        File(this, "bin/run.sh").writeText("#!/bin/sh\n# $text\n")
        File(this, "lib.txt").writeText(text)
    }

    /**
     * Slot entry starting bin/run.sh; state and try count default to a fresh trial.
     */
    private fun trial(version: String, tries: Int = 0, state: SlotTable.State = SlotTable.State.TRIAL) =
        SlotTable.Entry(version, 1, "bin/run.sh", "0".repeat(64), state, tries, 0)

    @Test
    fun releasePackedAndVerifiedFromFolderAndLoopback(@TempDir dir: File) {
        val app = appDir(dir, "3.1.0")
        val out = File(dir, "out")
        // pack returns the zip and the manifest it signed; each verified copy must equal this one
        // with signer filled in.
        val (zip, packed) = LinkRelease.pack(app, out, "3.1.0", 1, "bin/run.sh", key.private, key.public, platform = "linux-x64")
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Serves files from out by the last path segment; a missing file gets 404 with length -1,
        // meaning no body.
        server.createContext("/") { ex ->
            val f = File(out, ex.requestURI.path.substringAfterLast('/'))
            val body = if (f.isFile) f.readBytes() else ByteArray(0)
            ex.sendResponseHeaders(if (f.isFile) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val http = HttpsUpdateSource("http://127.0.0.1:${server.address.port}/", 5_000)
            // The folder source and the HTTP source must give the same verified manifest.
            for (src in listOf(DirectoryUpdateSource(out), http)) {
                val m = UpdateManifest.verify(src.manifest(), trusted)
                assertEquals(packed.copy(signer = trusted.single()), m)
                assertEquals("garrotec-link", m.product)
                // treeSha256 covers the unpacked source tree, while sha256 covers the archive
                // bytes as the source serves them.
                assertEquals(TreeHash.of(TreeHash.files(app)), m.treeSha256)
                assertEquals(LappPackage.hex(LappPackage.sha256(src.archive(m.file).use { it.readBytes() })), m.sha256)
                // Without the trusted set, verify refuses the manifest with an UpdateException.
                assertTrue(assertThrows<UpdateException> { UpdateManifest.verify(src.manifest()) }.message!!
                    .startsWith("Обновление подписано не Garrotec"))
            }
            assertEquals(zip.name, packed.file)
            // Archive names that lead out of the folder are refused.
            assertEquals("В папке нет ../x", assertThrows<UpdateException> { DirectoryUpdateSource(out).archive("../x") }.message)
            // A non-200 status becomes an UpdateException carrying the status code.
            assertEquals("Сервер обновлений ответил 404", assertThrows<UpdateException> { http.archive("none.zip") }.message)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun trialSlotBootsThenRollsBackAfterFailedHealthChecks(@TempDir root: File) {
        File(root, "A/bin").mkdirs()
        File(root, "A/bin/run.sh").writeText("#!/bin/sh\n")
        // A trial entry in A, which the table boots from.
        File(root, "slots.json").writeText(SlotTable().with(Slot.A, trial("3.1.0")).boot(Slot.A).toJson())
        val slots = LinkSlots(root, build)
        // Each of the MAX_TRIES boots starts A; the boot after that returns no slot and marks A
        // BAD.
        repeat(LinkSlots.MAX_TRIES) { assertEquals(Slot.A, slots.boot().slot) }
        // The slot's script is made executable before it is handed out.
        assertTrue(slots.executable(Slot.A)!!.canExecute())
        assertNull(slots.boot().slot)
        assertEquals(SlotTable.State.BAD, slots.table()[Slot.A]!!.state)
        // Events come newest first: the rollback, then the three boots before it.
        assertEquals(listOf("rollback", "boot", "boot", "boot"), slots.history().events().map { it.kind })

        // A healthy other slot takes over; a trial marked healthy is no longer rolled back.
        File(root, "slots.json").writeText(
            SlotTable().with(Slot.A, trial("3.2.0", tries = 3)).with(Slot.B, trial("3.1.0", state = SlotTable.State.HEALTHY))
                .boot(Slot.A).toJson(),
        )
        // A has already spent 3 tries, so boot passes to B, which is HEALTHY.
        assertEquals(Slot.B, slots.boot().slot)
        File(root, "slots.json").writeText(SlotTable().with(Slot.A, trial("3.2.0", tries = 2)).boot(Slot.A).toJson())
        // Once marked healthy after 2 tries, A is booted MAX_TRIES + 1 times without a rollback.
        slots.healthy(Slot.A)
        repeat(LinkSlots.MAX_TRIES + 1) { assertEquals(Slot.A, slots.boot().slot) }
        // A slot whose entry leaves the slot folder is not run.
        File(root, "slots.json").writeText(SlotTable().with(Slot.B, trial("3.1.0").copy(entry = "../A/bin/run.sh")).toJson())
        assertNull(slots.executable(Slot.B))

        // An argument naming a slot makes handOff return false and sets LinkBoot.slot to B.
        assertFalse(LinkBoot.handOff(arrayOf("--garrotec-slot=B")))
        assertEquals(Slot.B, LinkBoot.slot)
    }

    @Test
    fun handOffStartsNewerTrialSlot(@TempDir home: File) {
        // user.home is a JVM-wide property, so it is pointed at the temp folder for LinkBoot and
        // restored in finally.
        val saved = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            // LinkBoot.slots keeps the root of its first use: this home's, unless another test came first.
            val root = LinkBoot.slots.root
            val out = File(home, "started.txt")
            File(root, "A/bin").mkdirs()
            // The script writes its arguments to a temp file and then renames it, so the polling
            // loop never reads a half-written file.
            File(root, "A/bin/run.sh").writeText("#!/bin/sh\necho \"$@\" > '${out.path}.tmp' && mv '${out.path}.tmp' '${out.path}'\n")
            File(root, "slots.json").writeText(SlotTable().with(Slot.A, trial("3.1.0")).boot(Slot.A).toJson())
            // handOff returns true after starting the trial slot's script. The child runs on its
            // own, so the loop waits up to 100 × 50 ms = 5 s for its output.
            assertTrue(LinkBoot.handOff(emptyArray()))
            var waited = 0
            while (!out.isFile && waited++ < 100) Thread.sleep(50)
            assertEquals("--garrotec-slot=A", out.readText().trim())
            // The hand-off records the running build's version in factory.json.
            assertEquals("3.0.0", org.json.JSONObject(File(root, "factory.json").readText()).getString("version"))
            // Starting A counted one try.
            assertEquals(1, LinkBoot.slots.table()[Slot.A]!!.tries)
        } finally {
            System.setProperty("user.home", saved)
        }
    }

    @Test
    fun releaseFromUpdateUrlInstalledIntoInactiveSlot(@TempDir dir: File) {
        // The build's test run points GARROTEC_UPDATE_URL at this folder (pom.xml).
        val folder = File(System.getenv("GARROTEC_UPDATE_URL"))
        // Cleared so the folder holds only the release packed next.
        folder.deleteRecursively()
        LinkRelease.pack(appDir(dir, "3.1.0"), folder, "3.1.0", 1, "bin/run.sh", key.private, key.public, platform = "linux-x64")
        val slots = LinkSlots(File(dir, "slots"), build)
        val source = LinkBoot.source()
        assertTrue(source is DirectoryUpdateSource)
        // Without the trusted set, install refuses the release and writes no slot table.
        assertTrue(assertThrows<UpdateException> { slots.install(source) }.message!!.startsWith("Обновление подписано не Garrotec"))
        assertFalse(File(slots.root, "slots.json").exists())

        // With an empty table, the release goes into A, which becomes the boot slot in TRIAL
        // state.
        slots.install(source, trusted)
        assertEquals(Slot.A, slots.table().boot)
        assertEquals(SlotTable.State.TRIAL, slots.table()[Slot.A]!!.state)
        assertEquals("#!/bin/sh\n# 3.1.0\n", slots.executable(Slot.A)!!.readText())
        // Installing the same release again returns a message and adds no install event.
        assertEquals("Установлена последняя версия 3.1.0", slots.install(source, trusted))

        // The next release goes into B; A stays as it was.
        folder.deleteRecursively()
        LinkRelease.pack(appDir(File(dir, "n"), "3.2.0"), folder, "3.2.0", 1, "bin/run.sh", key.private, key.public, platform = "linux-x64")
        // B is the inactive slot while A boots, so the next release goes there.
        slots.install(source, trusted)
        assertEquals(Slot.B, slots.table().boot)
        assertEquals("3.1.0", slots.table()[Slot.A]!!.version)

        // Checks that refuse a release: other system, security rollback, archive not as signed.
        LinkRelease.pack(appDir(File(dir, "m"), "3.3.0"), folder, "3.3.0", 1, "bin/run.sh", key.private, key.public, platform = "macos-arm64")
        assertEquals("Обновление для другой системы: macos-arm64", assertThrows<UpdateException> { slots.install(source, trusted) }.message)
        // A fourth argument of 0 is below the installed build's 1, so it counts as a rollback.
        LinkRelease.pack(appDir(File(dir, "s"), "3.3.0"), folder, "3.3.0", 0, "bin/run.sh", key.private, key.public, platform = "linux-x64")
        assertTrue(assertThrows<UpdateException> { slots.install(source, trusted) }.message!!.endsWith("откат не принимается"))
        val (zip, _) = LinkRelease.pack(appDir(File(dir, "t"), "3.3.0"), folder, "3.3.0", 1, "bin/run.sh", key.private, key.public, platform = "linux-x64")
        // One extra byte makes the archive larger than its signed manifest declares.
        zip.appendBytes(byteArrayOf(0))
        assertEquals("Архив обновления больше заявленного", assertThrows<UpdateException> { slots.install(source, trusted) }.message)
        assertEquals(Slot.B, slots.table().boot)
        assertEquals(listOf("install", "install"), slots.history().events().map { it.kind })
    }
}
