/*
 * Turns a message channel into the LinkTransport streams: bytes written to output build up in a
 * buffer, and each flush with data sends them through sendMessage as one message. Messages passed
 * to deliver are read back from input as one continuous stream. After fail, flush throws, and
 * reads end with an IOException once queued data is used up. Close ends the input and runs onClose
 * at most once.
 */
package su.garrotec.link

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/** Превращает сообщения в обычный поток; записанное копится до flush и уходит одним сообщением. */
class MessageTransport(
	override val describe: String,
	private val sendMessage: (ByteArray) -> Unit,
	private val onClose: () -> Unit = {}
) : LinkTransport {
	private val incoming = QueueInputStream()
	private val closeNotified = AtomicBoolean(false)
	@Volatile private var sendFailure: Throwable? = null

	override val input: InputStream = incoming
	override val output: OutputStream = object : OutputStream() {
		private val buffer = ByteArrayOutputStream()
		override fun write(b: Int) = synchronized(buffer) { buffer.write(b) }
		override fun write(b: ByteArray, off: Int, len: Int) = synchronized(buffer) { buffer.write(b, off, len) }
		override fun flush() {
			sendFailure?.let { throw IOException("Транспорт уже разорван", it) }
			// The buffer is copied and reset under its lock, and sendMessage runs outside that
			// lock.
			val chunk = synchronized(buffer) {
				if (buffer.size() == 0) return
				buffer.toByteArray().also { buffer.reset() }
			}
			sendMessage(chunk)
		}
	}

	fun deliver(bytes: ByteArray) = incoming.put(bytes)
	fun endInput() = incoming.close()
	fun fail(cause: Throwable) {
		sendFailure = cause
		incoming.fail(cause)
	}

	override fun close() {
		runCatching { incoming.close() }
		if (closeNotified.compareAndSet(false, true)) runCatching(onClose)
	}
}
