/*
 * Tests the device key vaults: the software vault that seals keys with DesktopVault, the Linux TPM
 * vault driven through tpm2-tools, and the Windows TPM vault driven through one PowerShell script.
 * Each vault receives a CommandRunner, so the tests swap in Rec, TpmEmulator or
 * PowerShellEmulator. The emulators answer with JDK keys kept in files or a map between calls.
 * When swtpm, tpm2-abrmd, dbus-daemon and tpm2-tools are on PATH, withSwtpm starts them and the
 * Linux vault runs against a software TPM instead. Each key is checked by signing data, verifying
 * with DeviceKeys and reopening it.
 */
package su.garrotec.lios.host.vault

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.KeyAgreement
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.link.device.DeviceKeys
import su.garrotec.link.vault.KeyProtection
import su.garrotec.link.vault.KeyPurpose
import su.garrotec.link.vault.KeyVaultCrypto
import su.garrotec.lios.host.Rec
import su.garrotec.lios.host.onPath

class KeyVaultsTest {
    private val alias = "device-0123456789ab"
    private val data = "сообщение".toByteArray()

    @Test
    fun deviceKeyIsCreatedOnceSealedAndSurvivesARestart(@TempDir dir: File) {
        val keys = File(dir, "keys")
        // No TPM answers here, so the software vault is chosen.
        val noTpm = Rec { 1 to "" }
        val vault = HostKeyVaults.forThisSystem(keys, DesktopVault(dir), noTpm)
        assertEquals(KeyProtection.SOFTWARE_SEALED, vault.protection())
        assertFalse(LinuxTpmKeyVault.available(noTpm))
        val key = vault.openOrCreate(alias, KeyPurpose.SIGN)
        assertNotNull(DeviceKeys.publicKey(key.publicKey))
        assertTrue(DeviceKeys.verify(key.publicKey, data, key.sign(data)))
        // The key is stored as <alias>.key inside the keys folder.
        val file = File(keys, "$alias.key")
        val stored = file.readBytes()
        // Read as ISO-8859-1 so each byte maps to one character; the field name "private" must not
        // appear in the stored bytes.
        assertFalse(String(stored, Charsets.ISO_8859_1).contains("private"))

        // A restart: new vault objects on the same folders find the same key.
        val again = HostKeyVaults.software(keys, DesktopVault(dir)).openOrCreate(alias, KeyPurpose.SIGN)
        assertArrayEquals(key.publicKey, again.publicKey)
        assertArrayEquals(stored, file.readBytes())
        assertTrue(DeviceKeys.verify(key.publicKey, data, again.sign(data)))

        // Another blob sealed by the same vault is no key; a deleted key is gone.
        file.writeBytes(DesktopVault(dir).seal("""{"private":"AA==","public":"AA=="}""".toByteArray()))
        assertNull(vault.open(alias, KeyPurpose.SIGN))
        vault.openOrCreate(alias, KeyPurpose.SIGN)
        vault.delete(alias)
        assertFalse(file.exists())
        assertNull(vault.open(alias, KeyPurpose.SIGN))
        // An alias containing a path step is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { vault.create("../x", KeyPurpose.SIGN) }
    }

    /** Real tpm2-tools against swtpm where they are installed; otherwise the same calls through an emulator. */
    @Test
    fun linuxTpmKeySignsInDer(@TempDir dir: File) {
        // The real TPM stack is used only when all four programs are on PATH.
        val real = listOf("swtpm", "tpm2-abrmd", "dbus-daemon", "tpm2_createprimary").all { onPath(it) }
        if (real) withSwtpm(dir) { run -> checkTpm(LinuxTpmKeyVault(File(dir, "tpm"), run)) } else {
            val emulator = TpmEmulator()
            checkTpm(LinuxTpmKeyVault(File(dir, "tpm"), emulator))
            val sign = emulator.calls.last { it[0] == "tpm2_sign" }
            val d = File(dir, "tpm/$alias").path
            // Each key's files live in a folder named after the alias; the vault signs data.bin
            // with SHA-256 and asks for the plain signature format.
            assertEquals(listOf("tpm2_sign", "-c", "$d/key.ctx", "-g", "sha256", "-f", "plain", "-o", "$d/sig.bin", "$d/data.bin"), sign)
            assertEquals(listOf("tpm2_readpublic", "-c", "$d/key.ctx", "-f", "der", "-o", "$d/public.der"),
                emulator.calls.first { it[0] == "tpm2_readpublic" })
        }
    }

    /**
     * Runs one create, sign, reopen and delete cycle against either TPM runner.
     */
    private fun checkTpm(vault: LinuxTpmKeyVault) {
        val key = vault.create(alias, KeyPurpose.SIGN)
        // 91 bytes is the DER SubjectPublicKeyInfo of a P-256 key with its 65-byte uncompressed
        // point.
        assertEquals(91, key.publicKey.size)
        val sig = key.sign(data)
        // 0x30 is the DER SEQUENCE tag, so the vault hands out DER signatures.
        assertEquals(0x30, sig[0].toInt())
        assertTrue(DeviceKeys.verify(key.publicKey, data, sig))
        val opened = vault.open(alias, KeyPurpose.SIGN)!!
        assertArrayEquals(key.publicKey, opened.publicKey)
        assertTrue(DeviceKeys.verify(key.publicKey, data, opened.sign(data)))
        // A request for an AGREE key is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { vault.create(alias, KeyPurpose.AGREE) }
        vault.delete(alias)
        assertNull(vault.open(alias, KeyPurpose.SIGN))
    }

    /** tpm2-tools answered by JDK keys: files stand for the TPM objects. */
    private class TpmEmulator : CommandRunner {
        val calls = mutableListOf<List<String>>()
        override fun run(command: List<String>, stdin: ByteArray?): Pair<Int, String> {
            calls += command
            // The file named by the argument that follows flag in the command.
            fun arg(flag: String) = File(command[command.indexOf(flag) + 1])
            when (command[0]) {
                "tpm2_createprimary" -> arg("-c").writeText("primary")
                "tpm2_create" -> {
                    // Requires the parent context and the ECC P-256 ECDSA template, then writes
                    // the public key as SPKI to -u and the private key as PKCS#8 to -r.
                    check(arg("-C").isFile && command.contains("ecc256:ecdsa-sha256"))
                    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
                    arg("-u").writeBytes(pair.public.encoded)
                    arg("-r").writeBytes(pair.private.encoded)
                }
                "tpm2_load" -> { check(arg("-C").isFile); arg("-r").copyTo(arg("-c"), true) }
                "tpm2_readpublic" -> File(arg("-c").parentFile, "key.pub").copyTo(arg("-o"), true)
                "tpm2_sign" -> arg("-o").writeBytes(Signature.getInstance("SHA256withECDSA").run {
                    initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(arg("-c").readBytes())))
                    update(File(command.last()).readBytes())
                    sign()
                })
                else -> return 1 to "unknown"
            }
            return 0 to ""
        }
    }

    /** swtpm on loopback behind tpm2-abrmd on a private session bus; all three stop afterwards. */
    private fun withSwtpm(dir: File, body: (CommandRunner) -> Unit) {
        // The swtpm TCTI finds the control channel at the next port.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // Polls test up to 100 times, sleeping 100 ms after each failure (about 10 s), then fails
        // naming what did not answer.
        fun until(what: String, test: () -> Boolean) =
            assertTrue((1..100).any { test() || false.also { Thread.sleep(100) } }, "$what не ответил")
        val state = File(dir, "state").apply { mkdirs() }
        val procs = mutableListOf<Process>()
        // Starts a process with stderr discarded, optionally on the given session bus, and records
        // it for shutdown.
        fun start(vararg cmd: String, bus: String? = null) = ProcessBuilder(*cmd).apply {
            if (bus != null) environment()["DBUS_SESSION_BUS_ADDRESS"] = bus
            redirectError(ProcessBuilder.Redirect.DISCARD)
        }.start().also { procs += it }
        try {
            start("swtpm", "socket", "--tpm2", "--tpmstate", "dir=${state.path}",
                "--server", "type=tcp,port=$port,bindaddr=127.0.0.1", "--ctrl", "type=tcp,port=${port + 1},bindaddr=127.0.0.1",
                "--flags", "not-need-init,startup-clear")
            // swtpm is ready once its control port accepts a connection.
            until("swtpm") { runCatching { Socket(InetAddress.getLoopbackAddress(), port + 1).close() }.isSuccess }
            // The first stdout line of dbus-daemon is the address of the new bus.
            val bus = start("dbus-daemon", "--session", "--nofork", "--print-address=1").inputStream.bufferedReader().readLine()
            start("tpm2-abrmd", "--session", "--allow-root", "--tcti=swtpm:host=127.0.0.1,port=$port", bus = bus)
            // The resource manager flushes the transient objects that the vault leaves loaded.
            val tpm = CommandRunner { cmd, stdin ->
                CommandRunner.SYSTEM.run(listOf("env", "DBUS_SESSION_BUS_ADDRESS=$bus", "TPM2TOOLS_TCTI=tabrmd:bus_type=session") + cmd, stdin)
            }
            // tpm2_getcap succeeding shows the whole chain answers.
            until("tpm2-abrmd") { tpm.run(listOf("tpm2_getcap", "properties-fixed"), null).first == 0 }
            body(tpm)
        } finally {
            // Stops processes in reverse start order and waits for each, so the resource manager
            // ends before its bus and swtpm.
            procs.reversed().forEach { it.destroy(); it.waitFor() }
        }
    }

    @Test
    fun windowsTpmKeyGoesThroughPowerShell() {
        val ps = PowerShellEmulator()
        val vault = WindowsTpmKeyVault(ps)
        assertTrue(vault.available())
        // ENCODED is the script as Base64 of UTF-16LE, the form that powershell -EncodedCommand
        // takes.
        assertEquals(WindowsTpmKeyVault.SCRIPT, String(Base64.getDecoder().decode(WindowsTpmKeyVault.ENCODED), Charsets.UTF_16LE))
        val key = vault.create("k1", KeyPurpose.SIGN)
        assertTrue(DeviceKeys.verify(key.publicKey, data, key.sign(data)))
        assertArrayEquals(key.publicKey, vault.open("k1", KeyPurpose.SIGN)!!.publicKey)
        assertNull(vault.open("k2", KeyPurpose.SIGN))
        // Data encrypted to the AGREE key's public key with info decrypts back with the same info.
        val agree = vault.create("k3", KeyPurpose.AGREE)
        val info = "info".toByteArray()
        assertArrayEquals(data, KeyVaultCrypto.decrypt(agree, KeyVaultCrypto.encryptTo(agree.publicKey, data, info), info))
        vault.delete("k1")
        assertNull(vault.open("k1", KeyPurpose.SIGN))
        // Lines before ERR are ignored, and the text after ERR becomes the message with a "TPM: "
        // prefix; an ERR reply fails even with exit code 0.
        val e = assertThrows(IllegalStateException::class.java) { WindowsTpmKeyVault(Rec { 0 to "noise\nERR x" }).create("k1", KeyPurpose.SIGN) }
        assertEquals("TPM: x", e.message)
    }

    /** Answers the script's stdin protocol with JDK keys, as the TPM provider would. */
    private class PowerShellEmulator : CommandRunner {
        private val keys = mutableMapOf<String, java.security.KeyPair>()
        private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

        override fun run(command: List<String>, stdin: ByteArray?): Pair<Int, String> {
            // Accepts only the fixed encoded script; each request arrives on stdin.
            check(command == listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", WindowsTpmKeyVault.ENCODED))
            // A request is ASCII fields split by tabs: operation, alias, then Base64 arguments.
            val p = String(stdin!!, Charsets.US_ASCII).split('\t')
            val arg = { i: Int -> Base64.getDecoder().decode(p[i]) }
            val key = keys[p[1]]
            // Public keys are answered as an ECDH public blob built from the SPKI encoding.
            val pub = { k: java.security.KeyPair -> b64(WindowsTpmKeyVault.ecdhPublicBlob(k.public.encoded)) }
            // Replies are OK with an optional Base64 payload, NONE for a missing key, or ERR with
            // a message.
            return 0 to when (p[0]) {
                "probe" -> "OK"
                "open" -> key?.let { "OK " + pub(it) } ?: "NONE"
                "create" -> "OK " + pub(KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                    .generateKeyPair().also { keys[p[1]] = it })
                "sign" -> "OK " + b64(Signature.getInstance("SHA256withECDSAinP1363Format").run { initSign(key!!.private); update(arg(2)); sign() })
                "derive" -> {
                    // ECDH against the peer blob turned back into SPKI; the reply is SHA-256 over
                    // the third argument followed by the shared secret.
                    val z = KeyAgreement.getInstance("ECDH").run {
                        init(key!!.private); doPhase(KeyVaultCrypto.publicKey(KeyVaultCrypto.eccPublicBlobToSpki(arg(2))), true); generateSecret()
                    }
                    "OK " + b64(MessageDigest.getInstance("SHA-256").run { update(arg(3)); digest(z) })
                }
                "delete" -> { keys.remove(p[1]); "OK" }
                else -> "ERR unknown operation"
            }
        }
    }
}
