package su.garrotec.lios.network

import java.net.URI
import org.json.JSONObject

/**
 * Which internet requests an app may make: HTTPS on the default port to a host its manifest
 * lists (an entry `*.domain` covers its subdomains), judged by name — no IP literals, no
 * `localhost`. The argument is a bare `https://` URL (GET) or JSON `{url, method, headers, body}`.
 */
object NetworkPolicy {
    class Request(val uri: URI, val method: String, val headers: Map<String, String>, val body: ByteArray?)

    private const val MAX_URL = 2048
    private const val MAX_HEADERS = 16
    private const val MAX_BODY = 64 * 1024
    private val TOKEN = Regex("^[A-Za-z0-9-]{1,64}$")
    private val FORBIDDEN = setOf("host", "content-length", "connection", "transfer-encoding", "upgrade", "te", "trailer", "expect", "keep-alive")
    private val IPV4 = Regex("^[0-9.]+$")

    /** Throws [NetworkDenied] for what the rules refuse; other exceptions mean the argument did not read. */
    fun parse(arg: String, hosts: List<String>): Request {
        val text = arg.trim()
        val o = if (text.startsWith("{")) JSONObject(text) else JSONObject().put("url", text)
        val url = o.getString("url")
        if (url.length > MAX_URL) throw NetworkDenied("адрес длиннее $MAX_URL знаков")
        val uri = URI(url)
        if (!"https".equals(uri.scheme, ignoreCase = true)) throw NetworkDenied("только https")
        if (uri.rawUserInfo != null) throw NetworkDenied("логин в адресе запрещён")
        if (uri.port != -1 && uri.port != 443) throw NetworkDenied("только порт 443")
        val host = uri.host?.lowercase()?.removeSuffix(".") ?: throw NetworkDenied("в адресе нет хоста")
        if (host.startsWith("[") || IPV4.matches(host)) throw NetworkDenied("адрес IP вместо имени хоста")
        if (host == "localhost" || host.endsWith(".localhost")) throw NetworkDenied("localhost запрещён")
        val listed = hosts.any { entry ->
            if (entry.startsWith("*.")) host.endsWith(entry.substring(1)) else host == entry
        }
        if (!listed) throw NetworkDenied("хост $host не указан в манифесте")
        val method = o.optString("method", "GET").uppercase()
        if (method != "GET" && method != "POST") throw NetworkDenied("метод $method не разрешён")
        val headers = LinkedHashMap<String, String>()
        o.optJSONObject("headers")?.let { h ->
            if (h.length() > MAX_HEADERS) throw NetworkDenied("больше $MAX_HEADERS заголовков")
            for (name in h.keySet()) {
                val value = h.getString(name)
                if (!TOKEN.matches(name) || name.lowercase() in FORBIDDEN || name.lowercase().startsWith("proxy-")) {
                    throw NetworkDenied("заголовок ${name.take(64)} запрещён")
                }
                if (value.length > 1024 || value.any { it < ' ' }) throw NetworkDenied("значение заголовка $name не годится")
                headers[name] = value
            }
        }
        val body = if (o.has("body")) o.getString("body").toByteArray(Charsets.UTF_8) else null
        if (body != null && method != "POST") throw NetworkDenied("тело только у POST")
        if (body != null && body.size > MAX_BODY) throw NetworkDenied("тело больше 64 КБ")
        return Request(uri, method, headers, body)
    }
}
