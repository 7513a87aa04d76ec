/*
 * Wraps a connected socket's own streams as a LinkTransport, and close shuts the socket while
 * ignoring any exception it throws.
 */
package su.garrotec.link

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/** Прямое соединение через сокет. */
class SocketTransport(private val socket: Socket) : LinkTransport {
	override val input: InputStream = socket.getInputStream()
	override val output: OutputStream = socket.getOutputStream()
	override val describe: String = "напрямую"

	override fun close() {
		runCatching { socket.close() }
	}
}
