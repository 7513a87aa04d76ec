/*
 * Tests the network broker that fetches HTTPS for an app. NetworkPolicy.parse decides from a URL
 * or a JSON request whether a call is allowed. InternetBroker.run applies that decision, hands
 * allowed requests to an executor and reports to a callback with JSON, a refusal reason and a
 * blocked flag. The second test sets up a local HTTPS server, a CONNECT proxy and a trust store
 * for a test certificate. It then swaps the JVM-wide proxy selector and default TLS factory so the
 * broker reaches the server by its listed name. Per-app counts in broker.gateway.accounting are
 * checked on both paths.
 */
package su.garrotec.lios.network

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class InternetBrokerTest {
    /**
     * An exact host and a wildcard; the wildcard matches subdomains but not example.org itself.
     */
    private val hosts = listOf("api.example.test", "*.example.org")

    @Test
    fun policyAllowsHttpsToListedHostsOnly() {
        // A bare URL string means GET, and the JSON form may give the method in any case.
        assertEquals("GET", NetworkPolicy.parse("https://api.example.test/x", hosts).method)
        assertEquals("POST", NetworkPolicy.parse("""{"url":"https://a.example.org/","method":"post","body":"b"}""", hosts).method)
        // Refused: plain http, IP literals and localhost, the bare wildcard domain, a non-default
        // port, user info, an unlisted host, DELETE, a Host header override, and a body without
        // POST.
        val denied = listOf(
            "http://api.example.test/x", "https://127.0.0.1/", "https://[::1]/", "https://localhost/",
            "https://example.org/", "https://api.example.test:8443/", "https://u:p@api.example.test/", "https://evil.test/",
            """{"url":"https://api.example.test/","method":"DELETE"}""",
            """{"url":"https://api.example.test/","headers":{"Host":"evil.test"}}""",
            """{"url":"https://api.example.test/","body":"only with POST"}""",
        )
        denied.forEach { assertThrows<NetworkDenied>(it) { NetworkPolicy.parse(it, hosts) } }
    }

    @Test
    fun brokerRefusesOrFetchesThroughTheExecutor(@TempDir dir: File) {
        val broker = InternetBroker()
        val results = mutableListOf<Triple<String?, String?, Boolean>>()
        // Refused before the executor, whose lambda throws if called; the callback gets no JSON,
        // the reason and blocked true.
        broker.run("demo.app", hosts, "http://api.example.test/x", { error("a refused request must not run") }) { j, r, b -> results += Triple(j, r, b) }
        assertEquals(listOf(Triple(null, "только https", true)), results)
        // The refusal is counted against the app.
        assertEquals(1, broker.gateway.accounting.of("demo.app").denied)

        // A loopback HTTPS server for api.example.test, reached through a CONNECT proxy so the
        // name needs no DNS and the port stays 443.
        val pass = "secret12".toCharArray()
        val store = File(dir, "ks.p12")
        // keytool from the running JDK makes an EC P-256 certificate for api.example.test, valid
        // two days, in a PKCS12 store that serves as the server's key and the client's trust.
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1",
            "-alias", "t", "-dname", "CN=api.example.test", "-ext", "SAN=dns:api.example.test", "-validity", "2",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(pass), "-keypass", String(pass),
        ).redirectErrorStream(true).start()
        assertEquals(0, keytool.waitFor())
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass) } }
        val serverTls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }.keyManagers, null, null)
        }
        val clientTls = SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }.trustManagers, null)
        }
        val loopback = InetAddress.getLoopbackAddress()
        val server = HttpsServer.create(InetSocketAddress(loopback, 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverTls)
            createContext("/x") { ex ->
                val body = "pong".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/plain")
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        // One-shot CONNECT proxy: reads the request head byte by byte up to the blank line,
        // records its first line, answers 200 and then copies bytes both ways to the HTTPS server.
        val proxy = ServerSocket(0, 5, loopback)
        val connect = java.util.concurrent.atomic.AtomicReference("")
        thread(isDaemon = true) {
            proxy.accept().use { client ->
                val input = client.getInputStream()
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) head.append(input.read().toChar())
                connect.set(head.lineSequence().first())
                Socket(loopback, server.address.port).use { upstream ->
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
                    // The server-to-client copy runs on its own thread; errors from closed sockets
                    // are swallowed in both directions.
                    thread(isDaemon = true) { runCatching { upstream.getInputStream().transferTo(client.getOutputStream()) } }
                    runCatching { input.transferTo(upstream.getOutputStream()) }
                }
            }
        }
        // The proxy selector and default TLS factory are JVM-wide, so both are saved here and
        // restored in finally.
        val oldProxies = ProxySelector.getDefault()
        val oldTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        try {
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(loopback, proxy.localPort)))
                override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) {}
            })
            HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.socketFactory)
            results.clear()
            // The executor runs the task at once, so results is filled by the time run returns.
            broker.run("demo.app", hosts, "https://api.example.test/x", { it.run() }) { j, r, b -> results += Triple(j, r, b) }
        } finally {
            ProxySelector.setDefault(oldProxies)
            HttpsURLConnection.setDefaultSSLSocketFactory(oldTls)
            server.stop(0)
            proxy.close()
        }
        val (json, reason, blocked) = results.single()
        assertEquals(null to false, reason to blocked)
        val response = JSONObject(json)
        assertEquals(200, response.getInt("status"))
        assertEquals("pong", response.getString("body"))
        assertEquals("text/plain", response.getString("type"))
        // The name reached the proxy unresolved with port 443, so no DNS lookup was needed.
        assertEquals("CONNECT api.example.test:443 HTTP/1.1", connect.get())
        val usage = broker.gateway.accounting.of("demo.app")
        assertEquals(1, usage.requests)
        // bytesIn counts the 4-byte body "pong".
        assertEquals(4, usage.bytesIn)
        assertTrue(usage.bytesOut > 0)
    }
}
