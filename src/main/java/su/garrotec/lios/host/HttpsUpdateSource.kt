/*
 * Fetches the update manifest and archives relative to a base URL. Every request opens a fresh,
 * uncached connection with the same timeouts and does not follow redirects, so any status other
 * than 200 becomes an UpdateException.
 */
package su.garrotec.lios.host

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import su.garrotec.lios.update.UpdateException

/**
 * Обновление с сервера по HTTPS.
 *
 * Никаких зависимостей сверх JDK. Редиректы не выполняются — ответ не 200
 * считается ошибкой. Plain HTTP допустим только на 127.0.0.1.
 */
class HttpsUpdateSource(
    private val base: String,
    private val timeoutMs: Int = 30_000,
) : UpdateSource {

    init {
        require(base.startsWith("https://") || base.startsWith("http://127.0.0.1")) {
            "Обновления — только по https"
        }
    }

    override val name = "сервер ${URL(base).host}"

    override fun manifest(): ByteArray {
        val c = open("update.lsu")
        try {
            // A 404 is reported as "no update published", separately from other statuses.
            if (c.responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                throw UpdateException("Обновлений на сервере нет")
            if (c.responseCode != 200)
                throw UpdateException("Сервер обновлений ответил ${c.responseCode}")
            // At most 65,537 bytes are read, so the result is longer than 65,536 bytes exactly
            // when the body exceeds that size.
            return c.inputStream.use { it.readNBytes(65_537) }
        } finally {
            c.disconnect()
        }
    }

    override fun archive(file: String): InputStream {
        val c = open(file)
        // On success the connection stays open; the caller owns the returned stream.
        if (c.responseCode != 200) {
            c.disconnect()
            throw UpdateException("Сервер обновлений ответил ${c.responseCode}")
        }
        return c.inputStream
    }

    private fun open(file: String): HttpURLConnection =
        (URL("${base.trimEnd('/')}/$file").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = false
            useCaches = false
        }
}
