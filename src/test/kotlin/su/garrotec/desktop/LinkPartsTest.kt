/*
 * Unit tests for the clipboard poller, LinkWatch's verdicts on certificate chains and on a closed
 * port, and relay delivery, plus two helpers. LoopbackRelayProcess runs the relay's Java source in
 * a child JVM on port 0, collects its output lines on a daemon thread and takes the URL from the
 * first line. awaitLine then consumes lines until one matches. RelayClient opens the phone side of
 * a relay session as a WebSocket and puts each whole binary message into a queue.
 */
package su.garrotec.desktop

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LinkPartsTest {
	@Test
	fun clipboardPollsSkipEmptyAndEchoes() {
		var clip: String? = "start"
		val written = ArrayList<String>()
		val sync = ClipboardSync(read = { clip }, write = { written += it; clip = it })
		// The first poll takes the current text as the baseline and reports nothing.
		assertNull(sync.poll())
		clip = "x"
		assertEquals("x", sync.poll())
		// applyIncoming writes through and counts y as known, so the next poll does not send it
		// back.
		sync.applyIncoming("y")
		assertEquals(listOf("y"), written)
		assertNull(sync.poll())
		clip = ""
		// An empty clipboard is never reported, and with enabled false nothing is reported at all.
		assertNull(sync.poll())
		sync.enabled = false
		clip = "z"
		assertNull(sync.poll())
	}

	@Test
	fun linkWatchVerdicts(@TempDir dir: File) {
		val store = File(dir, "k.p12")
		val keytool = File(System.getProperty("java.home"), "bin/keytool").path
		// keytool creates a self-signed EC key and certificate with CN=Evil in a PKCS12 store.
		val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "e", "-keyalg", "EC", "-dname", "CN=Evil",
			"-keystore", store.path, "-storepass", "secret", "-storetype", "PKCS12").redirectErrorStream(true).start()
		p.inputStream.readAllBytes()
		assertEquals(0, p.waitFor())
		val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
		val chain = listOf(ks.getCertificate("e") as X509Certificate)
		// For a host outside LinkWatch's own list the verdict is Unknown with a reason. For
		// link-server.example this foreign chain is Intercepted, naming its CN, and an empty chain
		// is Unknown.
		assertEquals(LinkWatch.Verdict.Unknown("адрес не наш"), LinkWatch.verdict("example.org", chain))
		assertEquals(LinkWatch.Verdict.Intercepted("Evil"), LinkWatch.verdict("link-server.example", chain))
		assertTrue(LinkWatch.verdict("link-server.example", emptyList()) is LinkWatch.Verdict.Unknown)
		// The port is freed before use, so the connection fails and inspect answers Unknown within
		// its 2-second limit.
		val closed = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
		assertTrue(LinkWatch.inspect("127.0.0.1", closed, 2_000) is LinkWatch.Verdict.Unknown)
		val pin = LinkWatch.pin(chain[0])
		assertTrue(pin.startsWith("sha256/"))
		// The pin is "sha256/" (7 characters) plus the 44-character Base64 of a 32-byte digest,
		// giving 51.
		assertEquals(51, pin.length)
	}

	@Test
	fun relayCarriesEarlyFramesInOrderThenEnds() {
		LoopbackRelayProcess().use { relay ->
			// The phone sends three messages and leaves before the desk comes: all of them, and then
			// the end, must reach the desk in order.
			val phone = relay.phone("s1")
			listOf(byteArrayOf(1), byteArrayOf(2, 3), byteArrayOf(4)).forEach { phone.send(it) }
			phone.close()
			// Waiting for the relay to log the phone's close makes the desk join only after the
			// phone has gone.
			relay.awaitLine("close s1 phone")
			val pipe = RelayLink.awaitPeer(relay.url, "s1")!!
			assertEquals("через сервер", pipe.describe)
			// The buffered frames arrive as one byte stream in order (1, 2, 3, 4) and then end of
			// stream (-1).
			assertEquals(listOf(1, 2, 3, 4, -1), List(5) { pipe.input.read() })

			// This time the desk connects first, and awaitPeer blocks on another thread until the
			// phone joins s2.
			val desk = CompletableFuture.supplyAsync { RelayLink.awaitPeer(relay.url, "s2") }
			relay.awaitLine("connect s2 desk")
			val phone2 = relay.phone("s2")
			phone2.send(byteArrayOf(5))
			val live = desk.get(20, TimeUnit.SECONDS)!!
			assertEquals(5, live.input.read())
			live.output.write(byteArrayOf(9, 9))
			live.output.flush()
			// The desk's write comes out at the phone as a single binary message.
			assertArrayEquals(byteArrayOf(9, 9), phone2.received.poll(10, TimeUnit.SECONDS))
			live.close()
			// A cancelled check that returns true makes awaitPeer give up with null.
			assertNull(RelayLink.awaitPeer(relay.url, "s3", cancelled = { true }))
		}
	}
}

/** Runs stubs/relay/LoopbackRelay.java in a child JVM and reads its log lines. */
class LoopbackRelayProcess : AutoCloseable {
	/**
	 * Port 0 lets the relay pick a free port, which it then prints in its first line.
	 */
	private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
		"stubs/relay/LoopbackRelay.java", "0").redirectErrorStream(true).start()
	private val lines = LinkedBlockingQueue<String>()
	val url: String

	init {
		Thread {
			// A daemon reader, so a hung child cannot keep the test JVM alive.
			process.inputStream.bufferedReader().forEachLine { lines.add(it) }
		}.apply { isDaemon = true }.start()
		// The 60-second wait leaves time for the child JVM to start and compile the source file.
		val first = lines.poll(60, TimeUnit.SECONDS) ?: error("relay did not start")
		url = "http://" + first.substringAfter("relay listening on ")
	}

	fun awaitLine(text: String) {
		val deadline = System.currentTimeMillis() + 20_000
		while (System.currentTimeMillis() < deadline) {
			// Lines that do not match are dropped, so each log line can satisfy only one awaitLine
			// call.
			if (lines.poll(200, TimeUnit.MILLISECONDS)?.startsWith(text) == true) return
		}
		error("relay never logged $text")
	}

	/** A WebSocket client for side=phone, as the phone would open it. */
	fun phone(session: String) = RelayClient(URI.create("${url.replace("http://", "ws://")}/api/link/relay?session=$session&side=phone"))

	override fun close() {
		// Waits up to 5 s for the child to exit after destroy.
		process.destroy()
		process.waitFor(5, TimeUnit.SECONDS)
	}
}

class RelayClient(uri: URI) : AutoCloseable {
	val received = LinkedBlockingQueue<ByteArray>()
	private val parts = java.io.ByteArrayOutputStream()
	private val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
		.buildAsync(uri, object : WebSocket.Listener {
			// A message can come in parts. Bytes accumulate until last is true and then go into
			// received as one array. request(1) asks for the next event, without which the
			// listener would receive nothing more.
			override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
				parts.write(ByteArray(data.remaining()).also { data.get(it) })
				if (last) { received.add(parts.toByteArray()); parts.reset() }
				webSocket.request(1)
				return null
			}
		}).get(10, TimeUnit.SECONDS)

	/**
	 * Blocks until the send completes, for at most 10 s.
	 */
	fun send(bytes: ByteArray) { socket.sendBinary(ByteBuffer.wrap(bytes), true).get(10, TimeUnit.SECONDS) }

	override fun close() { socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(10, TimeUnit.SECONDS) }
}
