/*
 * Runs the computer side of the phone link. start opens a LAN listener and a relay wait, and each
 * pipe goes through handshake, which admits at most one Connection. readLoop then sends control
 * frames to onControl and file chunks to onData until drop. A new phone is trusted only after its
 * confirm and approvePhone here; a known phone uses resume proofs instead. Visible data lives in
 * one State replaced by update. Control frames leave on the single control thread and files
 * through outgoing and sendLoop.
 */
package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.State as ComposeState
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.desktop.lios.DesktopChatNet
import su.garrotec.link.LinkCrypto
import su.garrotec.link.LinkProtocol
import su.garrotec.link.LinkTransport
import su.garrotec.link.LinkTrust
import su.garrotec.link.SocketTransport
import su.garrotec.link.device.DeviceKeys
import su.garrotec.link.device.DeviceResume
import su.garrotec.link.device.DeviceRevocation

/**
 * Связь этого компьютера с телефоном: QR для привязки, рукопожатие и сверка кода, возобновление
 * известного телефона, чаты, файлы, буфер обмена, просьбы бота и синхронизация. Путей два — по
 * локальной сети и через сервер; побеждает первый телефон, прошедший рукопожатие.
 *
 * Состояние [state] — Compose-состояние; пишется из фоновых потоков целиком под одним замком.
 */
class LinkHost(
    val deviceName: String,
    val timing: Timing = Timing(10_000, 30_000),
    private val relay: String = RelayLink.baseUrl,
) {
    /**
     * WAITING shows the QR and CONFIRMING compares the code with a new phone. CONNECTED follows
     * trust, RECONNECTING follows the drop of a trusted known phone, and CLOSED follows close.
     */
    enum class Phase { WAITING, CONFIRMING, CONNECTED, RECONNECTING, CLOSED }

    /**
     * The default host uses 10 000 ms between pings and a 30 000 ms silence limit.
     */
    class Timing(val pingIntervalMs: Long, val silenceLimitMs: Long)

    /** Что показывает QR: сессия, ключ K, сервер и адреса в локальной сети. */
    class Pairing(val session: String, val key: ByteArray, val relay: String, val lan: List<String>, val name: String) {
        /**
         * Version 3 is the version handshake demands from the phone's hello. lan holds
         * "address:port" strings, and the key is encoded with DeviceKeys.
         */
        fun encode(): String = JSONObject().put("v", 3).put("session", session).put("key", DeviceKeys.encode(key))
            .put("relay", relay).put("lan", JSONArray(lan)).put("name", name).toString()
    }

    /**
     * pk identifies the chat; openChat, sendText and message frames all match on it.
     */
    data class Chat(
        val pk: String,
        val name: String,
        val lastMessage: String = "",
        val online: Boolean = false,
        val isBot: Boolean = false,
    )

    /**
     * id is what lets an incoming single message replace an earlier copy in the open chat.
     */
    data class ChatMessage(
        val id: String,
        val text: String,
        val mine: Boolean,
        val time: Long = 0L,
        val kind: String = "text",
        val hasMedia: Boolean = false,
        val durationSec: Int = 0,
        val artist: String = "",
    )

    /** Файл в пути; [forId] — сообщение, чьё вложение это, [paused] — ждёт связи. */
    data class Transfer(
        val id: String,
        val forId: String,
        val name: String,
        val bytes: Long,
        val mime: String,
        val incoming: Boolean,
        val done: Boolean,
        val progress: Float,
        val paused: Boolean,
        val forcedToDisk: Boolean,
        val file: File?,
    )

    data class Folder(val id: String, val name: String, val files: List<File>, val bytes: Long)

    /**
     * Always replaced whole through update. previews holds decoded bytes by attachment id.
     * preparing holds ids asked from the phone but not yet arriving, opening holds ids whose file
     * is arriving, and openFailed holds the error text per id.
     */
    data class State(
        val phase: Phase = Phase.WAITING,
        val pairing: Pairing? = null,
        val verificationCode: String = "",
        val peerName: String = "",
        val route: String = "",
        val error: String = "",
        val phoneConfirmed: Boolean = false,
        val computerApproved: Boolean = false,
        val openChat: String = "",
        val chats: List<Chat> = emptyList(),
        val messages: List<ChatMessage> = emptyList(),
        val items: List<Transfer> = emptyList(),
        val previews: Map<String, ByteArray> = emptyMap(),
        val preparing: Set<String> = emptySet(),
        val opening: Set<String> = emptySet(),
        val openFailed: Map<String, String> = emptyMap(),
    )

    /** Одно живое соединение с телефоном. */
    inner class Connection internal constructor(
        val pipe: LinkTransport,
        val crypto: LinkCrypto,
        internal val phoneId: String,
        internal val phoneKey: ByteArray,
        internal val phoneName: String,
    ) {
        // Guards every frame written on this pipe so frames never interleave. approvePhone holds
        // it from setting computerApproved until "approved" is written.
        val sendLock = ReentrantLock()
        // Stamped on each written frame; lastReceivedAt is stamped on each frame read.
        @Volatile var lastSentAt: Long = System.currentTimeMillis()
        @Volatile var lastReceivedAt: Long = System.currentTimeMillis()
        // Set once by drop; sendControl checks it before writing.
        val closed = AtomicBoolean(false)
        // Keeps at most one pingConnection coroutine per connection at a time.
        val pinging = AtomicBoolean(false)
        /** Телефон одобрен или возобновлён: можно всё. */
        @Volatile internal var trusted = false
        @Volatile internal var phoneConfirmed = false
        @Volatile internal var computerApproved = false
        @Volatile internal var ticket: ByteArray? = null

        /** Быстро и один раз: закрыть канал и решить, что дальше. */
        fun drop() {
            // compareAndSet makes drop run once, even when the reader, sender and heartbeat race.
            // Only the first caller closes the pipe and runs dropped.
            if (!closed.compareAndSet(false, true)) return
            runCatching { pipe.close() }
            DeskSync.disconnect()
            dropped(this)
        }
    }

    /**
     * Set by the window. They may be called on background threads such as the read loop or the
     * control thread.
     */
    var onOpen: (File) -> Unit = {}
    var onClipboard: (String) -> Unit = {}
    var onBotTool: (String) -> Unit = {}
    var onBotToolLink: (String) -> Unit = {}
    var onBotToolRequest: (JSONObject) -> Unit = {}
    var onBotBundle: (expected: String, dir: File?) -> Unit = { _, _ -> }

    /**
     * Every write goes through update under this lock; readers observe state as Compose state.
     */
    private val stateLock = Any()
    private val mutable = mutableStateOf(State())
    val state: ComposeState<State> = mutable

    /**
     * Once true it stays true; every loop and send path polls it to stop.
     */
    val closing = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Holds at most one connection. handshake replaces it only when it is null or closed, and
     * dropped clears only its own entry.
     */
    private val current = AtomicReference<Connection?>(null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Управляющие кадры из окна и раннера уходят по одному, не задерживая вызывающего. */
    private val control = Executors.newSingleThreadExecutor { r -> Thread(r, "garrotec-link-send").apply { isDaemon = true } }
    /**
     * Files waiting to be sent. A failed item goes back to the front so the order is kept.
     */
    private val outgoing = LinkedBlockingDeque<Outgoing>()
    /**
     * Only the latest clipboard text is kept while offline; connected sends it and clears it.
     */
    private val pendingClipboard = AtomicReference<String?>(null)
    /**
     * Preview ids already asked for, so each is requested once, unless posting the request failed.
     */
    private val requestedPreviews = java.util.Collections.synchronizedSet(HashSet<String>())
    /** Вложения, которые тянет плеер окна: пришедший файл не открывается в системе. */
    private val fetchedForPlaying = java.util.Collections.synchronizedSet(HashSet<String>())
    /**
     * Files being received, by transfer id. It is used from the read loop and from dropped, so
     * every access holds its monitor.
     */
    private val incoming = HashMap<String, Incoming>()
    private var server: ServerSocket? = null
    private val random = SecureRandom()

    private class Outgoing(val id: String, val file: File, val chats: List<String>, val caption: String, val folder: String)

    private class Incoming(
        val id: String, val file: File, val out: OutputStream, val bytes: Long,
        val forId: String, val bundle: String, var received: Long = 0L,
    )

    /**
     * The change is read and written under stateLock, so updates from different threads never lose
     * each other's fields.
     */
    private fun update(change: (State) -> State) = synchronized(stateLock) { mutable.value = change(mutable.value) }

    /**
     * Counts only an open, trusted connection; posts, sendLoop and awaitConnection wait on this.
     */
    private fun live(): Connection? = current.get()?.takeIf { !it.closed.get() && it.trusted }

    // ------------------------------------------------------------------ start and close

    fun start() {
        // Runs once. A second call, or a call after close, does nothing.
        if (!started.compareAndSet(false, true) || closing.get()) return
        // Port 0 lets the system choose a free port. Without a listener only the relay path
        // remains and the QR lists no LAN addresses.
        val listener = runCatching { ServerSocket(0) }.onFailure {
            println("GarrotecLink: локальная сеть недоступна — ${it.message}")
        }.getOrNull()
        server = listener
        // The pairing must be in state before the loops start, since relayLoop and handshake read
        // it from there.
        update { it.copy(pairing = newPairing()) }
        if (listener != null) thread("garrotec-link-lan") { acceptLoop(listener) }
        thread("garrotec-link-relay") { relayLoop() }
        thread("garrotec-link-files") { sendLoop() }
    }

    fun close(reason: String) {
        if (!closing.compareAndSet(false, true)) return
        // The goodbye goes out on its own daemon thread, so close waits at most one second on a
        // stuck route. drop then closes the pipe whether or not the goodbye left.
        current.get()?.let { conn ->
            // A slow route may not take the goodbye: wait for it at most a second.
            val bye = Thread { sendControl(conn, JSONObject().put("kind", "bye").put("reason", reason)) }
            bye.isDaemon = true
            bye.start()
            bye.join(1_000)
            conn.drop()
        }
        runCatching { server?.close() }
        DeskSync.disconnect()
        // State is marked CLOSED before the scope is cancelled and the control thread shut down.
        // After that, later fails and every post returns false.
        update { it.copy(phase = Phase.CLOSED, error = reason) }
        scope.cancel()
        control.shutdown()
    }

    /** Живое одобренное соединение; null — host закрывается. */
    suspend fun awaitConnection(): Connection? {
        // Polls every 100 ms until a trusted connection exists or the host closes.
        while (!closing.get()) {
            live()?.let { return it }
            delay(100)
        }
        return null
    }

    private fun newPairing(): Pairing {
        // A new random 16-byte session and 32-byte key on every call, so each QR is distinct.
        val session = ByteArray(16).also(random::nextBytes)
        val key = ByteArray(32).also(random::nextBytes)
        val port = server?.localPort
        val lan = if (port == null) emptyList() else (localAddresses() + "127.0.0.1").map { "$it:$port" }
        return Pairing(DeviceKeys.encode(session), key, relay, lan, deviceName)
    }

    /**
     * Takes only IPv4 addresses of interfaces that are up and not loopback; any error gives an
     * empty list.
     */
    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .map { it.hostAddress }
    }.getOrDefault(emptyList())

    private fun acceptLoop(listener: ServerSocket) {
        while (!closing.get()) {
            // accept throws once close closes the server socket, which ends this loop.
            val socket = runCatching { listener.accept() }.getOrNull() ?: break
            // Each LAN peer gets its own thread. A refused handshake returns null and no read loop
            // starts.
            thread("garrotec-link-lan-peer") { handshake(SocketTransport(socket), socket)?.let(::readLoop) }
        }
    }

    private fun relayLoop() {
        while (!closing.get()) {
            // While a phone is on the line, a new wait would replace this side of the relay session.
            if (current.get()?.closed?.get() == false) { Thread.sleep(1_000); continue }
            // The pairing is set before this thread starts; a null ends the loop.
            val pairing = state.value.pairing ?: break
            // The wait is abandoned when the host closes, a phone connects by another path, or the
            // pairing is replaced by rejection or revocation. The next round then waits on the new
            // session.
            val pipe = RelayLink.awaitPeer(relay, pairing.session, cancelled = {
                closing.get() || current.get()?.closed?.get() == false || state.value.pairing !== pairing
            })
            if (pipe != null) {
                // The hello exchange runs here, so the loop waits no more until this phone is set.
                handshake(pipe, null)?.let { conn -> thread("garrotec-link-relay-peer") { readLoop(conn) } }
                continue
            }
            // Offline or no phone: try again after a pause, never in a tight loop.
            var waited = 0
            // Sleeps in 200 ms steps up to RELAY_RETRY_MS (5 000 ms), so a close or a new pairing
            // ends the pause early.
            while (waited < RELAY_RETRY_MS && !closing.get() && state.value.pairing === pairing) {
                Thread.sleep(200); waited += 200
            }
        }
    }

    // ------------------------------------------------------------------ handshake and trust

    /** Обмен hello; null — телефон не принят и канал закрыт. */
    private fun handshake(pipe: LinkTransport, socket: Socket?): Connection? {
        var conn: Connection? = null
        try {
            // On LAN the socket timeout bounds the hello wait to HANDSHAKE_MS (15 000 ms). Relay
            // pipes have no socket here.
            socket?.soTimeout = HANDSHAKE_MS
            val pairing = state.value.pairing ?: return null.also { pipe.close() }
            // The phone's hello is read without crypto, since the keys come from this exchange.
            val first = LinkProtocol.read(pipe.input, null)
            val hello = first?.takeIf { it.type == LinkProtocol.HELLO }?.let { runCatching { JSONObject(String(it.payload)) }.getOrNull() }
            val phoneEph = hello?.optString("eph")?.let { DeviceKeys.decode(it, DeviceKeys.MAX_KEY) }
            val phoneKey = hello?.optString("device")?.let { DeviceKeys.decode(it, DeviceKeys.MAX_KEY) }
            // A phone is refused, and the pipe closed, for any of: a missing or malformed field,
            // another version, another session than the current QR, a device key that gives no
            // public key, or a closing host.
            if (hello == null || hello.optString("kind") != "hello" || hello.optInt("v") != 3 ||
                hello.optString("session") != pairing.session || phoneEph == null || phoneKey == null ||
                DeviceKeys.publicKey(phoneKey) == null || closing.get()
            ) return null.also { pipe.close() }
            // Only one phone at a time.
            if (current.get()?.closed?.get() == false) return null.also { pipe.close() }
            val eph = LinkCrypto.ephemeral()
            val deskHello = JSONObject().put("kind", "hello").put("v", 3).put("session", pairing.session)
                .put("eph", DeviceKeys.encode(eph.public.encoded))
                .put("device", DeviceKeys.encode(DeskDevices.signer.publicKey))
                .put("name", deviceName).put("platform", DeskDevices.platform.name)
                .toString().toByteArray()
            LinkProtocol.write(pipe.output, null, LinkProtocol.HELLO, deskHello)
            // The keys are derived from both ephemeral keys, the QR key and the raw bytes of both
            // hellos as sent.
            val crypto = LinkCrypto.derive("desk", eph, phoneEph, pairing.key, first.payload, deskHello)
            val fresh = Connection(pipe, crypto, DeviceKeys.id(phoneKey), phoneKey, hello.optString("name").take(80))
            // Installs the connection only if current is still null or a closed connection. If
            // another phone won since the check above, this pipe is closed.
            if (!current.compareAndSet(current.get()?.takeIf { it.closed.get() }, fresh)) return null.also { pipe.close() }
            conn = fresh
            // Timeout cleared once admitted, so the read loop can wait for frames as long as
            // needed.
            socket?.soTimeout = 0
            scope.launch { runHeartbeat(this@LinkHost, fresh, 1_000) }
            // A known, unrevoked phone leaves the phase as it is; it moves on only through a
            // resume frame.
            if (knownPhone(fresh.phoneId) == null) {
                // A new phone: both people compare the code.
                update {
                    it.copy(phase = Phase.CONFIRMING, verificationCode = LinkTrust.code(crypto.verification),
                        peerName = fresh.phoneName, phoneConfirmed = false, computerApproved = false, error = "")
                }
            }
            return fresh
        } catch (e: Exception) {
            // A connection already built is dropped so dropped runs; otherwise only the pipe is
            // closed.
            conn?.drop() ?: runCatching { pipe.close() }
            return null
        }
    }

    private fun readLoop(conn: Connection) {
        try {
            while (!conn.closed.get()) {
                // Frames are decrypted with this connection's keys; null means the stream ended.
                val frame = LinkProtocol.read(conn.pipe.input, conn.crypto) ?: break
                conn.lastReceivedAt = System.currentTimeMillis()
                when (frame.type) {
                    LinkProtocol.CONTROL -> onControl(conn, JSONObject(String(frame.payload, Charsets.UTF_8)))
                    // File data from a phone that is not yet trusted is ignored.
                    LinkProtocol.DATA -> if (conn.trusted) onData(frame.payload)
                }
            }
        } catch (e: Exception) {
            // Errors after drop or during close are expected and not logged.
            if (!conn.closed.get() && !closing.get()) println("GarrotecLink: связь оборвалась — ${e.message}")
        }
        // Reached on normal end and on error alike, so the connection is always dropped when its
        // reader stops.
        conn.drop()
    }

    private fun onControl(conn: Connection, json: JSONObject) {
        val kind = json.optString("kind")
        if (kind == "ping") return
        if (kind == "bye") { conn.drop(); return }
        if (!conn.trusted) {
            // Before trust only confirm and resume are acted on; other kinds wait until both sides
            // have agreed.
            when (kind) {
                "confirm" -> {
                    conn.phoneConfirmed = true
                    update { it.copy(phoneConfirmed = true) }
                    // computerApproved is set under the send lock that "approved" goes out with, so
                    // the phone has its ticket before anything else.
                    if (conn.computerApproved) connected(conn)
                }
                "resume" -> resume(conn, json)
            }
            // A phone that confirmed speaks as soon as it has its ticket, which can be before the thread
            // that sent "approved" marks the link trusted; its frames are not dropped.
            if (kind == "confirm" || kind == "resume" || !(conn.phoneConfirmed && conn.computerApproved)) return
            connected(conn)
        }
        when (kind) {
            "chats" -> update { s -> s.copy(chats = json.list("chats") { chat(it) }) }
            "messages" -> if (json.optString("pk") == state.value.openChat) {
                update { s -> s.copy(messages = json.list("messages") { message(it) }) }
            }
            "message" -> {
                val pk = json.optString("pk")
                val m = json.optJSONObject("message")?.let(::message) ?: return
                update { s ->
                    s.copy(
                        messages = if (pk == s.openChat) s.messages.filterNot { it.id == m.id } + m else s.messages,
                        chats = s.chats.map { if (it.pk == pk) it.copy(lastMessage = m.text) else it },
                    )
                }
            }
            "preview" -> {
                // Data that fails to decode is stored as an empty array, so the id still counts as
                // answered.
                val data = runCatching { Base64.getDecoder().decode(json.optString("data")) }.getOrDefault(ByteArray(0))
                update { s -> s.copy(previews = s.previews + (json.optString("id") to data)) }
            }
            "attachment" -> if (!json.optBoolean("ok", true)) {
                val id = json.optString("id")
                update { s ->
                    s.copy(preparing = s.preparing - id, opening = s.opening - id,
                        openFailed = s.openFailed + (id to json.optString("error").ifBlank { "Телефон не отдал файл" }))
                }
            }
            "file" -> startIncoming(json)
            "clipboard" -> json.optString("text").takeIf { it.isNotEmpty() }?.let { onClipboard(it) }
            "bot_tool" -> onBotToolRequest(json)
            "bot_bundle" -> if (!json.optBoolean("ok")) onBotBundle(json.optString("media"), null)
            "sync" -> DeskSync.onMessage(json)
            "net" -> runCatching {
                // A bad envelope is logged and otherwise ignored, so it cannot end the read loop.
                DesktopChatNet.onEnvelope(json.optString("from"), json.optString("wire"), json.optString("relay"))
            }.onFailure { println("GarrotecLink: конверт приложения не принят — ${it.message}") }
        }
    }

    private fun resume(conn: Connection, json: JSONObject) {
        // Resume needs a known, unrevoked phone with a stored ticket. The phone must also send a
        // ticket proof over this session's verification value and a valid device signature. Any
        // failure answers "rejected" and drops the link.
        val known = knownPhone(conn.phoneId)
        val v = conn.crypto.verification
        val ok = known != null && known.ticket != null &&
            LinkTrust.matches(LinkTrust.phoneProof(known.ticket, v), json.optString("proof")) &&
            DeviceResume.verify(known.publicKey, "phone", v, json.optString("sig"))
        if (!ok) {
            sendControl(conn, JSONObject().put("kind", "rejected"))
            conn.drop()
            return
        }
        conn.phoneConfirmed = true
        conn.computerApproved = true
        // The answer proves this side in turn with the same ticket and this computer's own
        // signature.
        val answer = JSONObject().put("kind", "resumed").put("proof", LinkTrust.deskProof(known!!.ticket!!, v))
            .put("sig", DeviceResume.proof(DeskDevices.signer, "desk", v))
        // Trust is granted only if the answer was actually written.
        if (sendControl(conn, answer)) connected(conn)
    }

    /** Только в CONFIRMING: телефон записан доверенным и получает билет для возобновления. */
    fun approvePhone() {
        // Acts only on a live connection that is not yet trusted, and only while the code is being
        // compared.
        val conn = current.get()?.takeIf { !it.closed.get() && !it.trusted } ?: return
        if (state.value.phase != Phase.CONFIRMING) return
        // The UI shows the approval at once; the rest runs on the control thread.
        update { it.copy(computerApproved = true) }
        later {
            // The new ticket is stored with the phone's key and name and saved before the phone
            // receives it, so a later resume can find it.
            val ticket = LinkTrust.newTicket()
            recordPhone(conn, ticket)
            DeskDevices.save()
            // Set before "approved" goes out, under the send lock, so nothing else is sent ahead of it.
            conn.sendLock.lock()
            try {
                conn.computerApproved = true
                val approved = JSONObject().put("kind", "approved").put("ticket", LinkTrust.encodeTicket(ticket))
                if (sendControl(conn, approved) && conn.phoneConfirmed) connected(conn)
            } finally {
                conn.sendLock.unlock()
            }
        }
    }

    /**
     * Acts only on an untrusted live connection during the code comparison.
     */
    fun rejectPhone() {
        val conn = current.get()?.takeIf { !it.closed.get() && !it.trusted } ?: return
        if (state.value.phase != Phase.CONFIRMING) return
        later {
            sendControl(conn, JSONObject().put("kind", "rejected"))
            conn.drop()
            // A rejection also issues a new QR, so the rejected session cannot be reused;
            // relayLoop notices the new pairing and waits on it.
            update { it.copy(phase = Phase.WAITING, pairing = newPairing(), verificationCode = "") }
        }
    }

    /**
     * Both the confirm path on the read thread and the approve path on the control thread may call
     * this. The monitor and the trusted check make it run once per connection.
     */
    @Synchronized
    private fun connected(conn: Connection) {
        if (conn.trusted || conn.closed.get()) return
        conn.trusted = true
        update {
            it.copy(phase = Phase.CONNECTED, route = conn.pipe.describe, peerName = conn.phoneName, error = "",
                verificationCode = "", phoneConfirmed = true, computerApproved = true)
        }
        // Sync gets a sender bound to this connection; sends after a drop return false.
        DeskSync.connect(conn) { sendControl(conn, it) }
        // The open chat is read now, then sent from the control thread together with any clipboard
        // text held while offline.
        val chat = state.value.openChat
        later {
            if (chat.isNotEmpty()) sendControl(conn, JSONObject().put("kind", "open_chat").put("pk", chat))
            pendingClipboard.getAndSet(null)?.let { sendControl(conn, JSONObject().put("kind", "clipboard").put("text", it)) }
        }
    }

    private fun dropped(conn: Connection) {
        // Clears current only if it is still this connection, so a newer one is kept.
        current.compareAndSet(conn, null)
        // Unfinished incoming files are closed and forgotten; further data for them has no entry.
        synchronized(incoming) {
            incoming.values.forEach { runCatching { it.out.close() } }
            incoming.clear()
        }
        if (closing.get()) return
        // A revoked phone is not waited for: onDeviceRevoked shows a new QR, whichever side drops first.
        val awaited = conn.trusted && knownPhone(conn.phoneId) != null
        // A phone dropped during the code comparison sends the host back to WAITING with the same
        // QR; otherwise the phase stays. In every case unfinished outgoing transfers are marked
        // paused, while incoming ones are left as they are.
        update { s ->
            when {
                awaited -> s.copy(phase = Phase.RECONNECTING)
                s.phase == Phase.CONFIRMING ->
                    s.copy(phase = Phase.WAITING, verificationCode = "", phoneConfirmed = false, computerApproved = false)
                else -> s
            }.copy(items = s.items.map { if (it.done || it.incoming) it else it.copy(paused = true) })
        }
    }

    /** Отзыв устройства: телефон узнаёт о нём; отозванный телефон отключается, QR — новый. */
    fun onDeviceRevoked(id: String, revocation: DeviceRevocation) {
        // The notice goes to whichever phone is connected. Only when the revoked id is that phone
        // is it dropped and a new QR issued.
        val conn = current.get()?.takeIf { !it.closed.get() }
        later {
            if (conn != null) sendControl(conn, JSONObject().put("kind", "revoked").put("revocation", revocation.toJson()))
            if (conn?.phoneId == id) {
                conn.drop()
                update { it.copy(phase = Phase.WAITING, pairing = newPairing(), verificationCode = "", peerName = "", route = "") }
            }
        }
    }

    private class KnownPhone(val publicKey: ByteArray, val ticket: ByteArray?)

    /** Доверенный и не отозванный телефон; отозванный не возобновляется никогда. */
    private fun knownPhone(id: String): KnownPhone? {
        val device = DeskDevices.store.find(id) ?: return null
        if (device.revokedAt != null) return null
        return KnownPhone(device.publicKey, device.ticket?.let(LinkTrust::decodeTicket))
    }

    private fun recordPhone(conn: Connection, ticket: ByteArray) {
        DeskDevices.store.record(conn.phoneKey, conn.phoneName, LinkTrust.encodeTicket(ticket))
    }

    // ------------------------------------------------------------------ sending

    fun sendControl(connection: Connection, json: JSONObject): Boolean {
        // A closed connection returns false without writing, and a failed write drops the link.
        if (connection.closed.get()) return false
        return try {
            write(connection, LinkProtocol.CONTROL, json.toString().toByteArray(Charsets.UTF_8))
            true
        } catch (e: Exception) {
            connection.drop()
            false
        }
    }

    /** Один кадр под замком отправки; бросает, если канал не принял. */
    private fun write(conn: Connection, type: Int, body: ByteArray) {
        conn.sendLock.lock()
        try {
            LinkProtocol.write(conn.pipe.output, conn.crypto, type, body)
            conn.lastSentAt = System.currentTimeMillis()
        } finally {
            conn.sendLock.unlock()
        }
    }

    /** Кадр уходит из потока отправки; false — нет связи. */
    private fun post(json: JSONObject): Boolean {
        // False both without a trusted connection and after close; true only means the frame was
        // queued, not that it was sent.
        val conn = live() ?: return false
        return later { sendControl(conn, json) }
    }

    /** В поток отправки; false — host уже закрыт. */
    private fun later(work: () -> Unit): Boolean = runCatching { control.execute(work) }.isSuccess

    fun ping(connection: Connection) {
        // A new ping starts only when none is running for this connection.
        if (connection.pinging.compareAndSet(false, true)) {
            scope.launch { pingConnection(connection) }
        }
    }

    fun openChat(pk: String) {
        // Messages clear at once, and the list comes back in the phone's "messages" frame. An
        // empty pk only closes the chat here.
        update { it.copy(openChat = pk, messages = emptyList()) }
        if (pk.isNotEmpty()) post(JSONObject().put("kind", "open_chat").put("pk", pk))
    }

    fun sendText(pk: String, text: String): Boolean {
        if (pk.isBlank()) return false
        return post(JSONObject().put("kind", "send_text").put("pk", pk).put("text", text))
    }

    /** Буфер обмена; без связи держим только последний текст и отправляем его при возобновлении. */
    fun sendClipboard(text: String) {
        val json = JSONObject().put("kind", "clipboard").put("text", text)
        if (!post(json)) pendingClipboard.set(text)
    }

    fun sendNet(pk: String, wire: String, ttlSeconds: Int): Boolean =
        post(JSONObject().put("kind", "net").put("pk", pk).put("wire", wire).put("ttl", ttlSeconds))

    fun ackRelay(relayIds: List<String>) {
        if (relayIds.isNotEmpty()) post(JSONObject().put("kind", "net_ack").put("ids", JSONArray(relayIds)))
    }

    fun requestPreview(id: String) {
        // The id is reserved before posting and released if it could not be queued, so a later
        // call can retry.
        if (!requestedPreviews.add(id)) return
        if (!post(JSONObject().put("kind", "preview_get").put("pk", state.value.openChat).put("id", id))) {
            requestedPreviews.remove(id)
        }
    }

    /** Вложение сообщения: телефон присылает файл, и он открывается здесь ([open] = false — только скачать). */
    fun prepareAttachment(id: String, open: Boolean = true) {
        val s = state.value
        // open=false marks the attachment as fetched for the player, so finishIncoming does not
        // pass it to onOpen; open=true clears that mark.
        if (open) fetchedForPlaying.remove(id) else fetchedForPlaying.add(id)
        // A file already received for this message is reused. It is opened when open is true;
        // otherwise nothing more happens.
        s.items.lastOrNull { it.forId == id && it.done && it.file?.isFile == true }?.let { if (open) onOpen(it.file!!); return }
        // A request already in flight is not repeated.
        if (id in s.preparing || id in s.opening) return
        update { it.copy(preparing = it.preparing + id, openFailed = it.openFailed - id) }
        // The request names the open chat. Without a connection the id fails at once with a "not
        // connected" message.
        if (!post(JSONObject().put("kind", "attachment_get").put("pk", s.openChat).put("id", id))) {
            update { it.copy(preparing = it.preparing - id, openFailed = it.openFailed + (id to "Телефон не подключён")) }
        }
    }

    /** Полученный файл на диске. */
    fun materialize(id: String): File? =
        state.value.items.lastOrNull { it.id == id && it.done && it.incoming }?.file?.takeIf(File::isFile)

    fun requestBotBundle(media: String) {
        // Without a connection the bundle is reported failed at once with a null folder.
        if (!post(JSONObject().put("kind", "bot_bundle_get").put("media", media))) onBotBundle(media, null)
    }

    fun sendFile(file: File) = transfer(file, emptyList(), "", "")

    fun sendToChat(file: File, pk: String, caption: String) = transfer(file, listOf(pk), caption, "")

    /** Файл в очередь: без чатов — на сам телефон, иначе в каждый чат с подписью. */
    fun transfer(file: File, chats: List<String>, caption: String, folderId: String): String {
        val id = UUID.randomUUID().toString()
        // The transfer is queued paused when no trusted link exists, and the size is read now for
        // the UI. The returned id is the one used in state.
        update {
            it.copy(items = it.items + Transfer(id, "", file.name, file.length(), mime(file), incoming = false,
                done = false, progress = 0f, paused = live() == null, forcedToDisk = false, file = file))
        }
        outgoing.add(Outgoing(id, file, chats, caption, folderId))
        return id
    }

    private fun sendLoop() {
        while (!closing.get()) {
            // poll times out every 500 ms so that closing is noticed.
            val next = runCatching { outgoing.poll(500, TimeUnit.MILLISECONDS) }.getOrNull() ?: continue
            var conn = live()
            // The item is held until a trusted link appears, checking every 100 ms. If the host
            // closes meanwhile, the thread ends.
            while (conn == null && !closing.get()) { Thread.sleep(100); conn = live() }
            if (conn == null) return
            // A failed item goes back to the front and is retried once a link is back.
            if (!sendOne(conn, next)) outgoing.addFirst(next)
        }
    }

    /** Заголовок `file` и куски по 256 КиБ; оборванный файл уйдёт заново целиком. */
    private fun sendOne(conn: Connection, item: Outgoing): Boolean {
        // Each attempt restarts at progress 0, since the whole file is sent again.
        setItem(item.id) { it.copy(paused = false, progress = 0f) }
        val size = item.file.length()
        val header = JSONObject().put("kind", "file").put("id", item.id).put("name", item.file.name)
            .put("bytes", size).put("mime", mime(item.file)).put("chats", JSONArray(item.chats))
            .put("caption", item.caption).put("folder", item.folder)
        val ok = runCatching {
            if (!sendControl(conn, header)) return@runCatching false
            // Each data frame is one length byte, the ASCII id, then the chunk. A UUID string is
            // 36 bytes, so the length fits one byte.
            val idBytes = item.id.toByteArray(Charsets.US_ASCII)
            val buffer = ByteArray(CHUNK)
            var sent = 0L
            item.file.inputStream().use { input ->
                while (sent < size) {
                    // Reading stops early if the file has shrunk; sent then stays below size and
                    // the attempt counts as failed.
                    val n = input.read(buffer).takeIf { it > 0 } ?: break
                    write(conn, LinkProtocol.DATA, byteArrayOf(idBytes.size.toByte()) + idBytes + buffer.copyOf(n))
                    sent += n
                    // For a 600 KiB file the chunks are 256, 256 and 88 KiB, and progress after
                    // the first is 262144 / 614400, about 0.43.
                    setItem(item.id) { it.copy(progress = (sent.toFloat() / size).coerceAtMost(1f)) }
                }
            }
            sent == size
        }.getOrElse { conn.drop(); false }
        // A file no longer on disk is marked done and reported as handled, so sendLoop does not
        // requeue it. Other failures are paused and put back.
        if (ok) setItem(item.id) { it.copy(done = true, progress = 1f) }
        else if (!item.file.isFile) { setItem(item.id) { it.copy(done = true, paused = false) }; return true }
        else setItem(item.id) { it.copy(paused = true) }
        return ok
    }

    private fun setItem(id: String, change: (Transfer) -> Transfer) =
        update { s -> s.copy(items = s.items.map { if (it.id == id) change(it) else it }) }

    // ------------------------------------------------------------------ receiving files

    private fun startIncoming(json: JSONObject) {
        // The id must be 1 to 127 printable ASCII characters with no spaces, since it is used in a
        // file name and matched against DATA frame ids.
        val id = json.optString("id").takeIf { it.isNotEmpty() && it.length < 128 && it.all { c -> c.code in 33..126 } } ?: return
        // A missing or negative size refuses the file.
        val bytes = json.optLong("bytes", -1).takeIf { it >= 0 } ?: return
        val forId = json.optString("for")
        val bundle = json.optString("bundle")
        // Only the last path component is kept. Reserved and control characters become "_",
        // leading dots are dropped, blank becomes "file", and the length is capped at 120. For
        // example "../a:b.txt" becomes "a_b.txt".
        val name = File(json.optString("name")).name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
            .trim().trimStart('.').ifBlank { "file" }.take(120)
        // Bundles go to the bot-apps folder under a name built from the id. Other files go to
        // Downloads/Garrotec Link in the home folder under a name made unique.
        val file = if (bundle.isNotEmpty()) {
            File(botAppsDir(), "incoming-$id.zip").also { it.parentFile.mkdirs() }
        } else {
            unique(File(File(System.getProperty("user.home"), "Downloads"), "Garrotec Link"), name)
        }
        // If the file cannot be opened for writing, the frame is only logged. Later data for this
        // id is ignored, since the id is never registered.
        val entry = runCatching { Incoming(id, file, FileOutputStream(file), bytes, forId, bundle) }.getOrElse {
            println("GarrotecLink: файл не сохранить — ${it.message}")
            return
        }
        // A file for a message moves that message id from preparing to opening.
        update { s ->
            s.copy(
                items = s.items + Transfer(id, forId, name, bytes, json.optString("mime"), incoming = true,
                    done = false, progress = 0f, paused = false, forcedToDisk = false, file = file),
                preparing = s.preparing - forId,
                opening = if (forId.isEmpty()) s.opening else s.opening + forId,
            )
        }
        synchronized(incoming) { incoming[id] = entry }
        // An empty file gets no DATA frames, so it is finished at once.
        if (bytes == 0L) finishIncoming(entry)
    }

    private fun onData(body: ByteArray) {
        if (body.isEmpty()) return
        // The first byte is the id length, read unsigned as 0 to 255. A frame shorter than that
        // header is ignored.
        val idLength = body[0].toInt() and 0xFF
        if (body.size < 1 + idLength) return
        val id = String(body, 1, idLength, Charsets.US_ASCII)
        val entry = synchronized(incoming) { incoming[id] } ?: return
        val length = body.size - 1 - idLength
        // Receiving more than announced cancels the transfer: the entry is removed and the partial
        // file deleted. With 100 bytes announced and 80 received, a 30-byte chunk is over the
        // limit.
        if (entry.received + length > entry.bytes) {
            synchronized(incoming) { incoming.remove(id) }
            runCatching { entry.out.close() }
            entry.file.delete()
            return
        }
        entry.out.write(body, 1 + idLength, length)
        entry.received += length
        // The zero-size guard keeps progress from dividing by zero.
        setItem(id) { it.copy(progress = if (entry.bytes == 0L) 1f else entry.received.toFloat() / entry.bytes) }
        if (entry.received == entry.bytes) finishIncoming(entry)
    }

    private fun finishIncoming(entry: Incoming) {
        synchronized(incoming) { incoming.remove(entry.id) }
        entry.out.close()
        setItem(entry.id) { it.copy(done = true, progress = 1f) }
        when {
            entry.bundle.isNotEmpty() -> {
                // The zip is deleted after unpacking. onBotBundle gets the new folder, or null
                // when unpacking failed.
                val dir = unzipBundle(entry.file, entry.bundle)
                entry.file.delete()
                onBotBundle(entry.bundle, dir)
            }
            entry.forId.isNotEmpty() -> {
                update { it.copy(opening = it.opening - entry.forId) }
                // An attachment fetched for the window's player is not opened in the system;
                // removing the id also clears that mark.
                if (!fetchedForPlaying.remove(entry.forId)) onOpen(entry.file)
            }
        }
    }

    /** Программа бота — в новую папку; пути наружу, абсолютные и ссылки отвергаются целиком. */
    private fun unzipBundle(zip: File, media: String): File? {
        // The folder name keeps at most 40 letters, digits, "-" and "_" from media, plus the
        // current time in ms, so each unpack gets its own folder.
        val dir = File(botAppsDir(), "${media.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(40)}-${System.currentTimeMillis()}")
        val ok = runCatching {
            ZipInputStream(zip.inputStream()).use { input ->
                while (true) {
                    val e = input.nextEntry ?: break
                    // Backslashes are treated as separators before the checks.
                    val name = e.name.replace('\\', '/')
                    // An absolute path, any ".." segment, a drive-letter prefix or a link entry
                    // fails the whole unpack.
                    if (name.startsWith("/") || name.split('/').any { it == ".." } || Regex("^[A-Za-z]:").containsMatchIn(name) ||
                        (e.extra != null && isLinkEntry(e))
                    ) error("недопустимый путь в программе бота: $name")
                    val target = File(dir, name)
                    if (e.isDirectory) { target.mkdirs(); continue }
                    target.parentFile.mkdirs()
                    // An existing file of the same name in the folder is overwritten.
                    Files.newOutputStream(target.toPath()).use { input.copyTo(it) }
                }
            }
            dir.isDirectory
        }.getOrElse {
            println("GarrotecLink: программа бота не распакована — ${it.message}")
            false
        }
        // On any failure the partly written folder is removed and null is returned.
        if (!ok) dir.deleteRecursively()
        return dir.takeIf { ok }
    }

    /** Запись-ссылка в zip: в Unix-атрибутах (extra 0x756e) тип S_IFLNK. */
    private fun isLinkEntry(e: java.util.zip.ZipEntry): Boolean {
        val extra = e.extra
        var i = 0
        // Walks the extra field as records of a 2-byte little-endian tag, a 2-byte size, then size
        // bytes of data. The next record starts 4 + size bytes later.
        while (i + 4 <= extra.size) {
            val tag = (extra[i].toInt() and 0xFF) or ((extra[i + 1].toInt() and 0xFF) shl 8)
            val size = (extra[i + 2].toInt() and 0xFF) or ((extra[i + 3].toInt() and 0xFF) shl 8)
            if (tag == 0x756e && size >= 6 && i + 10 <= extra.size) {
                // The mode is read little-endian from the record at offset i + 8, and only its
                // file-type bits are compared.
                val mode = (extra[i + 8].toInt() and 0xFF) or ((extra[i + 9].toInt() and 0xFF) shl 8)
                if (mode and 0xF000 == 0xA000) return true
            }
            i += 4 + size
        }
        return false
    }

    /**
     * Shared by incoming bundle zips and their unpacked folders.
     */
    private fun botAppsDir() = File(System.getProperty("user.home"), ".garrotec/bot-apps")

    private fun unique(dir: File, name: String): File {
        dir.mkdirs()
        var file = File(dir, name)
        var n = 1
        // Adds " (n)" before the extension until the name is free: report.pdf, then report
        // (1).pdf, report (2).pdf. A name without a dot gets it at the end, as in notes (1).
        while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} ($n)${name.substringAfterLast('.', "").let { if (it.isEmpty() || it == name) "" else ".$it" }}").also { n++ }
        return file
    }

    // ------------------------------------------------------------------ bot tools

    /** Разрешённое действие бота на этом компьютере. */
    fun applyBotTool(req: JSONObject) {
        // Only "clipboard" is carried out; any other action is reported as refused, its name cut
        // to 40 characters.
        when (val action = req.optString("action")) {
            "clipboard" -> {
                onClipboard(req.optString("text"))
                onBotTool("Бот положил текст в буфер обмена")
            }
            else -> onBotTool("Бот просит неизвестное действие «${action.take(40)}» — отклонено")
        }
        // A non-blank link in the request is passed on whichever action was asked.
        req.optString("link").takeIf { it.isNotBlank() }?.let { onBotToolLink(it) }
    }

    /**
     * Missing fields become empty strings or false.
     */
    private fun chat(j: JSONObject) = Chat(j.optString("pk"), j.optString("name"), j.optString("last"),
        j.optBoolean("online"), j.optBoolean("bot"))

    /**
     * A missing kind defaults to "text", and a missing time, duration or media flag to 0 or false.
     */
    private fun message(j: JSONObject) = ChatMessage(j.optString("id"), j.optString("text"), j.optBoolean("mine"),
        j.optLong("time"), j.optString("kind", "text"), j.optBoolean("media"), j.optInt("duration"), j.optString("artist"))

    private fun <T> JSONObject.list(name: String, item: (JSONObject) -> T): List<T> {
        val array = optJSONArray(name) ?: return emptyList()
        // Array items that are not objects are skipped.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(item) }
    }

    /**
     * Daemon threads do not keep the process alive. runCatching means an exception ends that
     * thread without a trace.
     */
    private fun thread(name: String, body: () -> Unit) =
        Thread({ runCatching(body) }, name).apply { isDaemon = true; start() }

    /**
     * The platform's guess from the path; unknown or failing types become
     * application/octet-stream.
     */
    private fun mime(file: File): String =
        runCatching { Files.probeContentType(file.toPath()) }.getOrNull() ?: "application/octet-stream"

    private companion object {
        /**
         * 262144 bytes per DATA frame body, not counting the id header.
         */
        const val CHUNK = 256 * 1024
        const val HANDSHAKE_MS = 15_000
        const val RELAY_RETRY_MS = 5_000
    }
}
