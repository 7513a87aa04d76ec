/*
 * Exercises the link layer in memory. Two LinkCrypto sessions, derived from a fresh ephemeral
 * exchange, drive LinkProtocol frames through byte streams, and the test checks round trips and
 * the IOException paths for tampered, skipped, wrong-key and malformed input. Further tests cover
 * bot grant keys, bundle fingerprints over a temp directory, MessageTransport releasing a blocked
 * sender on close, and the clipboard size check.
 */
package su.garrotec.link

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LinkTypesTest {
	/**
	 * Builds a matched phone and desk session from new ephemeral keys on each call, so pairs never
	 * share state. The phone side always mixes in 32 bytes of 7 while the desk side uses key, so
	 * passing any other key gives two sides that disagree.
	 */
	private fun pair(key: ByteArray = ByteArray(32) { 7 }): Pair<LinkCrypto, LinkCrypto> {
		val phoneEph = LinkCrypto.ephemeral()
		val deskEph = LinkCrypto.ephemeral()
		val hp = "phone-hello".toByteArray()
		val hd = "desk-hello".toByteArray()
		return LinkCrypto.derive("phone", phoneEph, deskEph.public.encoded, ByteArray(32) { 7 }, hp, hd) to
			LinkCrypto.derive("desk", deskEph, phoneEph.public.encoded, key, hp, hd)
	}

	@Test
	fun framesRoundTripAndRejectTamperingSkipsAndWrongKeys() {
		val (phone, desk) = pair()
		assertArrayEquals(phone.verification, desk.verification)
		val out = ByteArrayOutputStream()
		// The HELLO frame is written and read back with null crypto, before any session exists.
		// Frames 1 and 2 are sealed by the phone and opened by the desk in the same order.
		LinkProtocol.write(out, null, LinkProtocol.HELLO, "{}".toByteArray())
		LinkProtocol.write(out, phone, 1, "one".toByteArray())
		LinkProtocol.write(out, phone, 2, "two".toByteArray())
		val input = ByteArrayInputStream(out.toByteArray())
		assertEquals("{}", String(LinkProtocol.read(input, null)!!.payload))
		val frame = LinkProtocol.read(input, desk)!!
		assertEquals(1, frame.type)
		assertEquals("one", String(frame.payload))
		assertEquals("two", String(LinkProtocol.read(input, desk)!!.payload))
		// Once the stream is drained, read returns null instead of throwing.
		assertNull(LinkProtocol.read(input, desk))

		val (p2, d2) = pair()
		val bytes = ByteArrayOutputStream().also { LinkProtocol.write(it, p2, 1, "x".toByteArray()) }.toByteArray()
		// Flipping the lowest bit of the final byte must make the desk refuse the frame.
		bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
		assertThrows(IOException::class.java) { LinkProtocol.read(ByteArrayInputStream(bytes), d2) }
		// A skipped frame fails: the counter is in the nonce.
		val (p3, d3) = pair()
		val two = ByteArrayOutputStream().also {
			// This frame goes to a throwaway stream, so d3 first sees the phone's second frame.
			LinkProtocol.write(ByteArrayOutputStream(), p3, 1, "lost".toByteArray())
			LinkProtocol.write(it, p3, 1, "next".toByteArray())
		}
		assertThrows(IOException::class.java) { LinkProtocol.read(ByteArrayInputStream(two.toByteArray()), d3) }
		// Without the QR key the first frame cannot be opened.
		val (p4, d4) = pair(ByteArray(32) { 8 })
		val one = ByteArrayOutputStream().also { LinkProtocol.write(it, p4, 1, "x".toByteArray()) }
		assertThrows(IOException::class.java) { LinkProtocol.read(ByteArrayInputStream(one.toByteArray()), d4) }
		// Both short raw inputs, read without crypto, must end in IOException rather than a null
		// or a frame.
		val huge = byteArrayOf(1, 0x7f, 0, 0, 0)
		assertThrows(IOException::class.java) { LinkProtocol.read(ByteArrayInputStream(huge), null) }
		assertThrows(IOException::class.java) { LinkProtocol.read(ByteArrayInputStream(byteArrayOf(1, 0, 0)), null) }
	}

	@Test
	fun botGrantsAndBundleFingerprints(@TempDir dir: File) {
		val fp = "a".repeat(64)
		assertEquals("m1:$fp:clipboard", LinkBotGrant.key("m1", fp, "clipboard"))
		// An empty fingerprint, the shell action and a media id containing '|' or ':' all yield no
		// key.
		assertNull(LinkBotGrant.key("m1", "", "clipboard"))
		assertNull(LinkBotGrant.key("m1", fp, "shell"))
		assertNull(LinkBotGrant.key("m|1", fp, "clipboard"))
		assertNull(LinkBotGrant.key("m:1", fp, "clipboard"))
		val grants = setOf("m1:$fp:clipboard", "junk", "m2:${"B".repeat(64)}:clipboard")
		// media keeps only well-formed grants: junk and the grant with an uppercase hex
		// fingerprint are dropped. actions matches both the media id and the fingerprint.
		assertEquals(setOf("m1"), LinkBotGrant.media(grants))
		assertEquals(setOf("clipboard"), LinkBotGrant.actions(grants, "m1", fp))
		assertEquals(emptySet<String>(), LinkBotGrant.actions(grants, "m1", "c".repeat(64)))

		val bundle = File(dir, "b").apply { mkdirs() }
		// An empty or missing bundle gives an empty fingerprint. Once files exist, it is 64
		// lowercase hex chars, stable across calls and changed by content in subdirectories.
		assertEquals("", LinkBotBundle.fingerprintOf(bundle))
		assertEquals("", LinkBotBundle.fingerprintOf(File(dir, "none")))
		File(bundle, "sub").mkdirs()
		File(bundle, "sub/a.txt").writeText("a")
		File(bundle, "main.js").writeText("x")
		val first = LinkBotBundle.fingerprintOf(bundle)
		assertTrue(Regex("[0-9a-f]{64}").matches(first))
		assertEquals(first, LinkBotBundle.fingerprintOf(bundle))
		File(bundle, "sub/a.txt").writeText("b")
		assertNotEquals(first, LinkBotBundle.fingerprintOf(bundle))
		java.nio.file.Files.createSymbolicLink(File(bundle, "l").toPath(), File(bundle, "main.js").toPath())
		// Any symbolic link inside the bundle turns the fingerprint back into an empty string.
		assertEquals("", LinkBotBundle.fingerprintOf(bundle))
	}

	@Test
	fun closingTheTransportReleasesADelivererWaitingOnAFullQueue() {
		val pipe = MessageTransport("test", {})
		// With nothing draining the queue, 65 deliveries cannot all finish, so the thread is still
		// alive after 300 ms. Daemon status keeps a stuck thread from holding the JVM open if
		// close fails to wake it.
		val deliverer = Thread { repeat(65) { pipe.deliver(ByteArray(1)) } }.apply { isDaemon = true; start() }
		deliverer.join(300)
		assertTrue(deliverer.isAlive)
		pipe.close()
		deliverer.join(2_000)
		assertFalse(deliverer.isAlive)
	}

	@Test
	fun clipboardLimits() {
		assertFalse(LinkClipboard.fits(""))
		assertTrue(LinkClipboard.fits("x"))
		// The boundary sits exactly at 32 * 1024 copies of a character that takes two bytes in
		// UTF-8 and one UTF-16 unit. An empty string never fits.
		assertTrue(LinkClipboard.fits("я".repeat(32 * 1024)))
		assertFalse(LinkClipboard.fits("я".repeat(32 * 1024 + 1)))
	}
}
