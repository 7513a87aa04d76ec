package su.garrotec.desktop

import su.garrotec.link.LinkTransport
import su.garrotec.link.MessageTransport
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.Reference
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Desktop-сторона пути «через сервер»: открывает WebSocket к relay-серверу
 * и гоняет через него бинарные фреймы к телефону.
 */
object RelayLink {

    /** Адрес сервера GarrotecLink. Переопределяется переменной окружения GARROTEC_LINK_RELAY. */
    val baseUrl: String
        get() = System.getenv("GARROTEC_LINK_RELAY")
            ?.takeIf { it.isNotBlank() }
            ?: "https://relay.example/backend"

    // Сколько минут ждать, пока телефон выйдет на связь.
    private const val SESSION_WAIT_MIN = 14L

    // Рукопожатие WebSocket должно успеть за эти секунды.
    private const val CONNECT_TIMEOUT_SEC = 12L

    // Сколько секунд ждать подтверждения отправки одного фрейма.
    private const val SEND_TIMEOUT_SEC = 30L

    // Отправки фреймов идут строго по одной.
    private val sendLock = Any()

    fun awaitPeer(
        baseUrl: String,
        sessionId: String,
        cancelled: () -> Boolean = { false },
    ): LinkTransport? {
        // Фреймы, пришедшие раньше, чем появится MessageTransport, придерживаем по порядку.
        val ready = CountDownLatch(1)
        val earlyBinary = ArrayList<ByteArray>()
        val pipeRef = AtomicReference<MessageTransport?>(null)
        val closed = AtomicBoolean(false)
        // onBinary, onTerminated and the hand-over below share this lock, so no frame and no end
        // slips in between.
        val handOver = Any()

        // Причина обрыва; null — нормальное закрытие.
        val terminalError = AtomicReference<Throwable?>(null)
        val opened = open(
            baseUrl = baseUrl,
            session = sessionId,
            side = "desk",
            onBinary = { bytes ->
                synchronized(handOver) {
                    // Every frame that arrives before the pipe exists is held; the first one
                    // releases the wait.
                    val pipe = pipeRef.get()
                    if (pipe == null) {
                        earlyBinary.add(bytes)
                        ready.countDown()
                    } else {
                        pipe.deliver(bytes)
                    }
                }
            },
            onTerminated = { cause ->
                synchronized(handOver) {
                    terminalError.set(cause)
                    closed.set(true)
                    pipeRef.get()?.let { pipe ->
                        if (cause == null) pipe.endInput() else pipe.fail(cause)
                    }
                }
                ready.countDown()
            },
        ) ?: return null
        val (socket, http) = opened

        // Ждём телефон не дольше SESSION_WAIT_MIN минут.
        val deadline = System.currentTimeMillis() + SESSION_WAIT_MIN * 60_000L
        // The latch opens on the first frame or on termination. Polling once a second lets
        // cancellation and the SESSION_WAIT_MIN deadline be checked while waiting; giving up sends
        // a normal close with the reason "no peer".
        while (!ready.await(1, TimeUnit.SECONDS)) {
            // HttpClient должен оставаться достижимым, пока жив его WebSocket.
            Reference.reachabilityFence(http)
            if (cancelled() || System.currentTimeMillis() > deadline) {
                runCatching { socket.sendClose(WebSocket.NORMAL_CLOSURE, "no peer") }
                return null
            }
        }
        // If the connection ended before any frame arrived, there is no peer and no transport is
        // returned. If a frame did arrive, the transport is still built so that frame is delivered
        // before the end is reported.
        if (synchronized(handOver) { closed.get() && earlyBinary.isEmpty() }) {
            terminalError.get()?.let {
                println("GarrotecLink relay: соединение завершилось до прихода телефона — ${it.failureText()}")
            }
            return null
        }

        val pipe = MessageTransport(
            "через сервер",
            { bytes -> send(socket, bytes) },
            {
                // Ошибка закрытия не важна: соединение всё равно отпускаем.
                runCatching { socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye") }
                Reference.reachabilityFence(http)
            },
        )
        synchronized(handOver) {
            // The held frames go first, in order; then the pipe takes later frames directly.
            earlyBinary.forEach(pipe::deliver)
            earlyBinary.clear()
            pipeRef.set(pipe)
            // A termination that came before pipeRef was set found no pipe to notify, so it is
            // applied here, after the held frames. A null cause ends input normally, and any other
            // cause fails the pipe.
            if (closed.get()) {
                terminalError.get()?.let(pipe::fail) ?: pipe.endInput()
            }
        }
        return pipe
    }

    /** null — не вышло подключиться. */
    private fun open(
        baseUrl: String,
        session: String,
        side: String,
        onBinary: (ByteArray) -> Unit,
        onTerminated: (Throwable?) -> Unit,
    ): Pair<WebSocket, HttpClient>? {
        val url = "${
            baseUrl.trimEnd('/')
                .replace("https://", "wss://")
                .replace("http://", "ws://")
        }/api/link/relay?session=$session&side=$side"
        return runCatching {
            val http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SEC))
                .build()
            val socket = http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SEC))
                .buildAsync(URI.create(url), Collector(onBinary, onTerminated))
                .get(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            socket to http
        }.getOrElse { error ->
            val reason = (error.cause ?: error).let { "${it::class.java.simpleName}: ${it.message}" }
            println("GarrotecLink relay: не вышло подключиться к $url — $reason")
            null
        }
    }

    private fun send(socket: WebSocket, bytes: ByteArray) {
        synchronized(sendLock) {
            if (socket.isOutputClosed) {
                throw IOException("WebSocket уже закрыт сервером")
            }

            try {
                // true marks this as the last fragment, so each envelope goes out as one message.
                socket.sendBinary(ByteBuffer.wrap(bytes), true)
                    .get(SEND_TIMEOUT_SEC, TimeUnit.SECONDS)
            } catch (error: ExecutionException) {
                val cause = error.rootCause()
                throw IOException(cause.failureText(), cause)
            } catch (error: TimeoutException) {
                // After a timeout the frame may still be pending, so the socket is aborted. Later
                // sends then fail at the isOutputClosed check.
                socket.abort()
                throw IOException(
                    "сервер не подтвердил отправку за $SEND_TIMEOUT_SEC секунд",
                    error,
                )
            }
        }
    }

    /**
     * This unwraps only ExecutionException and CompletionException wrappers, and it stops at a
     * self-referencing cause.
     */
    private fun Throwable.rootCause(): Throwable {
        var current = this
        while ((current is ExecutionException || current is CompletionException) &&
            current.cause != null && current.cause !== current
        ) {
            current = current.cause!!
        }
        return current
    }

    private fun Throwable.failureText(): String {
        val root = rootCause()
        // An exception with a blank message falls back to its class name, e.g. "TimeoutException".
        return root.message?.takeIf { it.isNotBlank() } ?: root::class.java.simpleName
    }

    /**
     * Собирает фрагменты WebSocket-сообщения обратно в один конверт.
     * Следующий фрейм запрашивается только после обработки текущего.
     */
    private class Collector(
        private val onBinary: (ByteArray) -> Unit,
        private val onTerminated: (Throwable?) -> Unit,
    ) : WebSocket.Listener {
        private val parts = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket) {
            // Without this request the listener receives nothing, and only one message is asked
            // for at a time.
            webSocket.request(1)
        }

        override fun onBinary(
            webSocket: WebSocket,
            data: ByteBuffer,
            last: Boolean,
        ): CompletionStage<*>? {
            // `data` можно читать только во время callback, поэтому байты копируются.
            val fragment = ByteArray(data.remaining())
            data.get(fragment)
            // Fragments accumulate until last is true, and then the buffer is reset for the next
            // envelope.
            parts.write(fragment)
            if (last) {
                val envelope = parts.toByteArray()
                parts.reset()
                // Сбой обработчика не должен останавливать приём.
                runCatching { onBinary(envelope) }
            }
            webSocket.request(1)
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) {
            // onError and onClose both report termination through onTerminated. A non-null cause
            // means failure.
            onTerminated(error.rootCause())
        }

        override fun onClose(
            webSocket: WebSocket,
            statusCode: Int,
            reason: String,
        ): CompletionStage<*>? {
            // Нормальный close — без ошибки, остальные коды несут причину.
            val terminal = if (statusCode == WebSocket.NORMAL_CLOSURE) {
                null
            } else {
                val detail = reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                IOException("сервер закрыл WebSocket: $statusCode$detail")
            }
            onTerminated(terminal)
            return null
        }
    }
}
