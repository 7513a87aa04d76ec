package su.garrotec.lios.network

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/**
 * Runs apps' internet requests: checks them with [NetworkPolicy], then does the HTTPS
 * exchange on the caller's executor and counts the traffic in [gateway].
 */
class InternetBroker {
    /** Where the exchanges go out and are counted. */
    class Gateway internal constructor() {
        val accounting = NetAccounting()

        /** One HTTPS exchange: no redirects, no caches, a response of at most 1 MiB. */
        internal fun exchange(appId: String, request: NetworkPolicy.Request): String {
            val conn = request.uri.toURL().openConnection() as HttpsURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.requestMethod = request.method
            request.headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            try {
                if (request.body != null) {
                    conn.doOutput = true
                    conn.setFixedLengthStreamingMode(request.body.size)
                    conn.outputStream.use { it.write(request.body) }
                }
                val status = conn.responseCode
                val body = ByteArrayOutputStream()
                (if (status >= HttpURLConnection.HTTP_BAD_REQUEST) conn.errorStream else conn.inputStream)?.use { input ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        body.write(buf, 0, n)
                        if (body.size() > MAX_RESPONSE) throw NetworkDenied("ответ больше 1 МБ")
                    }
                }
                accounting.record(appId, request.uri.toString().length + (request.body?.size ?: 0).toLong(), body.size().toLong())
                return JSONObject()
                    .put("status", status)
                    .put("type", conn.contentType ?: "")
                    .put("body", body.toString(Charsets.UTF_8))
                    .toString()
            } finally {
                conn.disconnect()
            }
        }
    }

    val gateway = Gateway()

    /**
     * [done] gets the response JSON `{status, type, body}`; or null and the reason, with
     * `blocked = true` when the rules refused the request and false when the exchange failed.
     */
    fun run(
        appId: String,
        hosts: List<String>,
        arg: String,
        executor: (Runnable) -> Unit,
        done: (json: String?, reason: String?, blocked: Boolean) -> Unit,
    ) {
        val request = try {
            NetworkPolicy.parse(arg, hosts)
        } catch (e: Exception) {
            gateway.accounting.denied(appId)
            done(null, (e as? NetworkDenied)?.reason ?: "запрос не разбирается", true)
            return
        }
        executor(Runnable {
            val json = try {
                gateway.exchange(appId, request)
            } catch (e: Exception) {
                done(null, "сеть: ${(e as? NetworkDenied)?.reason ?: e.message ?: e.javaClass.simpleName}", false)
                return@Runnable
            }
            done(json, null, false)
        })
    }

    private companion object {
        const val TIMEOUT_MS = 15_000
        const val MAX_RESPONSE = 1024 * 1024
    }
}
