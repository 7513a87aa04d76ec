package su.garrotec.lios.store

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Загрузка каталога и пакетов с сервера Garrotec по HTTPS.
 * Пустое или непривычное содержимое НЕ ошибка: ответ отдаётся как есть.
 */
class HttpsSource(private val base: String, private val timeoutMs: Int = 15_000) : StoreSource {

    init {
        require(base.startsWith("https://")) { "Магазин — только по https" }
    }

    override val name: String = "сервер ${URL(base).host}"

    /**
     * 4L shl 20 is 4 MiB, the cap on catalog size.
     */
    override fun catalog(): ByteArray = fetch("catalog.lsc", 4L shl 20)

    /**
     * Packages get a larger cap: [StoreCatalog.MAX_PACKAGE], 8 MiB.
     */
    override fun pkg(file: String): ByteArray = fetch(file, StoreCatalog.MAX_PACKAGE)

    private fun fetch(file: String, limit: Long): ByteArray {
        val url = URL(base.trimEnd('/') + "/" + file)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        // A 3xx reply is then not 200 and fails the check below.
        conn.instanceFollowRedirects = false   // перенаправлениям не следуем
        conn.useCaches = false
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw StoreException("Сервер Магазина ответил ${conn.responseCode}")
            }
            // Лимит ответа, чтобы не переполнить память
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    // Checked after each write, so up to one 16 KiB buffer past the limit is held
                    // before the throw.
                    if (out.size() > limit) throw StoreException("Ответ Магазина больше предела")
                }
                return out.toByteArray()
            }
        } finally {
            // Runs on success and on every throw.
            conn.disconnect()
        }
    }
}
