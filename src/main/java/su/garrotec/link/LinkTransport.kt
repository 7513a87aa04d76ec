package su.garrotec.link

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

/** Канал связи с телефоном: поток в обе стороны и подпись маршрута для человека. */
interface LinkTransport : Closeable {
	val describe: String
	val input: InputStream
	val output: OutputStream
	override fun close()
}
