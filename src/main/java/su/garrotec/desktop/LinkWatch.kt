/*
 * Connects over TLS, reads the certificate chain the server presents without judging trust during
 * the handshake, and classifies that chain against LinkPinSet. inspect does the network step and
 * hands the chain to verdict, which needs no network and accepts any chain. pin turns each
 * certificate into the sha256 string that LinkPinSet compares. Any failure, empty chain or
 * unpinned host yields Unknown, so only a pin match gives Clean.
 */
package su.garrotec.desktop

import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import su.garrotec.link.LinkPinSet

/**
 * Сторож ссылки: сверяет цепь сертификатов, что показал сервер, с пришитыми
 * пинами [LinkPinSet].
 */
object LinkWatch {

    private const val HOST = "link-server.example"
    private const val PORT = 443

    sealed interface Verdict {
        /** Цепь совпала с пришитыми пинами. */
        data object Clean : Verdict

        /** Цепь не совпала с пинами; [signer] — имя последнего сертификата цепи. */
        data class Intercepted(val signer: String) : Verdict

        /** Не проверили — тоже не зелёный огонь. */
        data class Unknown(val reason: String) : Verdict
    }

    /**
     * Открыть TLS на [host]:[port], прочитать цепь, что показал сервер,
     * и вынести по ней [verdict]. Доверия при соединении нет никакого
     * ([LookOnly]): цепь только разглядываем.
     */
    fun inspect(host: String = HOST, port: Int = PORT, timeoutMs: Int = 6_000): Verdict {
        // Любой сбой соединения — это «не проверили», никогда не «зелёный огонь».
        val chain = try {
            presentedChain(host, port, timeoutMs)
        } catch (t: Throwable) {
            // Falls back to the exception's simple class name when it has no message, so the
            // reason is never null.
            return Verdict.Unknown(t.message ?: t.javaClass.simpleName)
        }
        return verdict(host, chain)
    }

    /** Чистое решение по цепи сервера, без сети: только разбор и сверка. */
    fun verdict(host: String, chain: List<X509Certificate>): Verdict {
        if (chain.isEmpty()) return Verdict.Unknown("сервер не показал сертификатов")

        // Адрес не наш — сверять его с нашими пинами нечего.
        if (!LinkPinSet.isPinned(host)) return Verdict.Unknown("адрес не наш")

        // Every certificate in the chain is hashed and all pins are passed together; how they are
        // matched against the host's pins is decided by LinkPinSet.matches.
        return if (LinkPinSet.matches(host, chain.map { pin(it) })) {
            Verdict.Clean
        } else {
            // Подписантом считаем последний сертификат цепи.
            Verdict.Intercepted(chain.last().name())
        }
    }

    /** Текст предупреждения о перехвате. */
    fun message(verdict: Verdict.Intercepted): String =
        "Этот компьютер читает защищённые соединения: сертификат «link-server.example» " +
            "подписан не нашим корнем, а «${verdict.signer}». " +
            "Так работает перехват на рабочих и «управляемых» машинах — переписка в " +
            "этом окне видна владельцу компьютера. Телефон при этом цел: сессия шифруется на нём."

    private fun presentedChain(host: String, port: Int, timeoutMs: Int): List<X509Certificate> {
        // Initialising with LookOnly replaces default trust, so a chain from any signer completes
        // the handshake and can be read. The null key managers and random source fall back to
        // defaults.
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf(LookOnly), null) }
        return (ctx.socketFactory.createSocket() as SSLSocket).use { socket ->
            socket.soTimeout = timeoutMs
            // The same timeout bounds the connect and, through soTimeout, each blocking read
            // during the handshake.
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            socket.startHandshake()
            // Certificates are collected before use closes the socket; any non-X.509 entries are
            // dropped.
            socket.session.peerCertificates.filterIsInstance<X509Certificate>()
        }
    }

    /** Пин вида `sha256/<base64 SHA-256 открытого ключа>`. */
    fun pin(certificate: X509Certificate): String {
        // Hashes the encoded public key rather than the whole certificate, so a reissued
        // certificate with the same key keeps the same pin.
        val spki = certificate.publicKey.encoded
        val digest = MessageDigest.getInstance("SHA-256").digest(spki)
        return "sha256/" + Base64.getEncoder().encodeToString(digest)
    }

    /** CN субъекта, а без него — имя субъекта целиком. */
    private fun X509Certificate.name(): String =
        subjectX500Principal.name.let { dn -> Regex("CN=([^,]+)").find(dn)?.groupValues?.get(1) ?: dn }.trim()

    /** Принимает любую цепь: она нужна только чтобы разглядеть её; решение — по пинам. */
    private object LookOnly : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
