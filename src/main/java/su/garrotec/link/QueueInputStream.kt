package su.garrotec.link

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Входящий поток связи. Закрытие через очередь не даёт обработчику вечно ждать уже оборванное соединение. */
internal class QueueInputStream : InputStream() {
	/**
	 * The queue is bounded, so put() blocks the deliverer once 64 chunks are waiting, until the
	 * reader takes one or the stream is closed.
	 */
	private val queue = LinkedBlockingQueue<ByteArray>(CAPACITY)
	private var current: ByteArray? = null
	private var offset = 0
	@Volatile private var closed = false
	@Volatile private var failure: IOException? = null

	fun put(bytes: ByteArray) {
		// Data arriving after close is dropped. Empty chunks are skipped so they cannot be
		// confused with the close mark.
		if (closed || bytes.isEmpty()) return
		// The timed offer rechecks `closed`, so a reader that closed and left never keeps the
		// deliverer waiting.
		while (!closed && !queue.offer(bytes, WAIT_MS, TimeUnit.MILLISECONDS)) {}
	}

	override fun read(): Int {
		val one = ByteArray(1)
		return if (read(one, 0, 1) == 1) one[0].toInt() and 0xFF else -1
	}

	override fun read(b: ByteArray, off: Int, len: Int): Int {
		if (len == 0) return 0
		while (true) {
			val chunk = current
			if (chunk != null && offset < chunk.size) {
				val take = minOf(len, chunk.size - offset)
				chunk.copyInto(b, off, offset, offset + take)
				offset += take
				if (offset >= chunk.size) {
					current = null
					offset = 0
				}
				return take
			}
			if (closed && queue.isEmpty()) return endOfInput()
			// The timed poll rechecks `closed` in case offer() could not enqueue the mark because
			// the queue was full.
			val next = queue.poll(WAIT_MS, TimeUnit.MILLISECONDS) ?: continue
			if (next === CLOSED_MARK) return endOfInput()
			current = next
			offset = 0
		}
	}

	override fun available(): Int = (current?.size ?: 0) - offset

	override fun close() {
		closed = true
		// offer() never blocks the closer. Chunks already queued are still read before end of
		// input.
		queue.offer(CLOSED_MARK)
	}

	fun fail(cause: Throwable) {
		failure = IOException(cause.message ?: cause.javaClass.simpleName, cause)
		close()
	}

	/**
	 * After fail(), end of input throws the stored cause instead of returning -1.
	 */
	private fun endOfInput(): Int = failure?.let { throw it } ?: -1

	private companion object {
		const val CAPACITY = 64
		const val WAIT_MS = 250L
		val CLOSED_MARK = ByteArray(0)
	}
}
