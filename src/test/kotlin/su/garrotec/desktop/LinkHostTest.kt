package su.garrotec.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.LinkHost.Phase
import su.garrotec.link.LinkCrypto
import su.garrotec.link.LinkTransport
import su.garrotec.link.LinkTrust
import su.garrotec.link.device.DeviceRevocation
import su.garrotec.link.sync.SyncHub
import su.garrotec.link.sync.SyncKind
import su.garrotec.stubs.phone.PhoneStandIn

/** The link jobs, with the phone stand-in over loopback (and the loopback relay for the relay route). */
class LinkHostTest {
    companion object {
        /**
         * The class-wide temp folder stands in for user.home, so any code that reads user.home
         * writes there instead of the real home folder.
         */
        @TempDir
        @JvmStatic
        lateinit var home: File

        @BeforeAll
        @JvmStatic
        fun setUp() {
            // Both properties are set once, before any test builds a LinkHost.
            System.setProperty("garrotec.hardware.keys", "false")
            System.setProperty("user.home", home.path)
        }
    }

    @TempDir
    lateinit var dir: File
    /**
     * Hosts are added before their phones, so the reverse order in tearDown closes phones and
     * watchers first; close failures are swallowed so that every entry gets its turn.
     */
    private val open = ArrayList<AutoCloseable>()
    private lateinit var photo: File
    private lateinit var bot: File

    @BeforeEach
    fun fresh() {
        // DeskDevices and DeskSync are shared objects, so their roots move into each test's own
        // folder to keep paired devices and sync state from leaking between tests.
        DeskDevices.root = File(dir, "devices")
        DeskSync.root = File(dir, "sync")
        // This 4×4 PNG is the file behind photo message m2; the preview and attachment tests
        // compare it byte for byte.
        photo = File(dir, "cat.png").also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }
        // A bot folder with main.js and ui/a.txt, served for media m1 and compared file by file in
        // the bundle test.
        bot = File(dir, "bot").apply { File(this, "ui").mkdirs(); File(this, "main.js").writeText("run()"); File(this, "ui/a.txt").writeText("a") }
    }

    @AfterEach
    fun tearDown() = open.reversed().forEach { runCatching { it.close() } }

    private fun data() = JSONObject().put("name", "Test phone")
        .put("chats", JSONArray().put(JSONObject().put("pk", "a1").put("name", "Alice").put("messages", JSONArray()
            .put(JSONObject().put("id", "m1").put("text", "Hi").put("mine", false).put("time", 1_700_000_000_000).put("kind", "text"))
            .put(JSONObject().put("id", "m2").put("text", "").put("mine", false).put("kind", "photo").put("media", true).put("file", photo.path)))))
        .put("bots", JSONArray().put(JSONObject().put("media", "m1").put("title", "Gen").put("dir", bot.path)))
        .put("sync", JSONObject().put("pinned", JSONArray().put("a1")).put("chat_folders", "x\tWork\t_\ta1"))

    private fun host(timing: LinkHost.Timing = LinkHost.Timing(10_000, 30_000), relay: String? = null): LinkHost {
        // The port is taken and released at once, so nothing listens at the default relay address
        // and only the direct route can work.
        val offline = relay ?: "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // Each host is closed with a reason at teardown, even if the test never started it.
        return LinkHost("Desk", timing, offline).also { h -> open += AutoCloseable { h.close("конец теста") } }
    }

    private fun phone(name: String = "phone", pingMs: Long = 10_000) =
        PhoneStandIn(data(), File(dir, name), pingMs, print = {}).also { open += it }

    /**
     * Polls every 20 ms and fails with the given description once the deadline passes.
     */
    private fun until(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("не дождались: $what")
            Thread.sleep(20)
        }
    }

    /** Pairs [phone] with a started [host]: the same code on both sides, confirm and approve. */
    private fun pair(host: LinkHost, phone: PhoneStandIn, qr: String = host.state.value.pairing!!.encode()) {
        // The phone dials first. The host's verification code must equal the phone's before the
        // phone confirms and the host approves, and both sides must then report a connection.
        phone.pair(qr)
        until("коды") { host.state.value.phase == Phase.CONFIRMING && phone.code.isNotEmpty() }
        assertEquals(phone.code, host.state.value.verificationCode)
        phone.command("confirm")
        host.approvePhone()
        until("связь") { host.state.value.phase == Phase.CONNECTED && phone.connected }
    }

    private fun started(timing: LinkHost.Timing = LinkHost.Timing(10_000, 30_000)) = host(timing).also { it.start() }

    /** Every phase the host passes through while the test runs. */
    private fun phases(host: LinkHost): MutableSet<Phase> {
        // A daemon thread samples the phase every 2 ms into a concurrent set, so short phases such
        // as RECONNECTING are likely to be seen. An interrupt during its sleep ends the loop, and
        // teardown sends that interrupt.
        val seen = ConcurrentHashMap.newKeySet<Phase>()
        val watcher = Thread { while (!Thread.interrupted()) { seen += host.state.value.phase; runCatching { Thread.sleep(2) }.onFailure { return@Thread } } }
        watcher.isDaemon = true
        watcher.start()
        open += AutoCloseable { watcher.interrupt() }
        return seen
    }

    @Test
    fun pairRejectApproveAndResumeKnownPhone() {
        val host = started()
        val first = host.state.value.pairing!!
        assertTrue(first.lan.last().startsWith("127.0.0.1:"))
        val stranger = phone("stranger")
        stranger.pair(first.encode())
        until("коды") { host.state.value.phase == Phase.CONFIRMING }
        // Rejecting the stranger must tell it so, and the host must go back to waiting with a new
        // pairing object (checked by identity, not by equality).
        host.rejectPhone()
        assertNotNull(stranger.next("rejected"))
        until("новый QR") { host.state.value.phase == Phase.WAITING && host.state.value.pairing !== first }

        val phone = phone()
        pair(host, phone)
        // The code is six digits in two groups of three, for example "123 456".
        assertTrue(Regex("^\\d{3} \\d{3}$").matches(phone.code))
        assertEquals("напрямую", host.state.value.route)
        // Only the approved phone is stored; the rejected stranger leaves no device behind.
        assertEquals(1, DeskDevices.devices().size)

        val seen = phases(host)
        phone.command("drop")
        // A known phone that drops comes back through RECONNECTING to CONNECTED and never passes
        // CONFIRMING again.
        until("возобновление") { Phase.RECONNECTING in seen && host.state.value.phase == Phase.CONNECTED && phone.connected }
        assertFalse(Phase.CONFIRMING in seen)
        // A phone whose ticket is not the one the desk gave is turned away.
        File(dir, "phone/ticket").writeText(LinkTrust.encodeTicket(LinkTrust.newTicket()))
        phone.command("drop")
        assertNotNull(phone.next("rejected"))
    }

    @Test
    fun pairThroughRelay() {
        LoopbackRelayProcess().use { relay ->
            val host = host(relay = relay.url).also { it.start() }
            // Emptying the offer's LAN list leaves the phone only the relay, so the route must be
            // reported as going through the server.
            val qr = JSONObject(host.state.value.pairing!!.encode()).put("lan", JSONArray())
            val phone = phone()
            pair(host, phone, qr.toString())
            assertEquals("через сервер", host.state.value.route)
            assertTrue(host.sendText("a1", "привет"))
            assertEquals("привет", phone.next("send_text")!!.getString("text"))
        }
    }

    @Test
    fun chatsAndMessagesBothWays() {
        val host = started()
        val phone = phone()
        pair(host, phone)
        // The chat list arrives after pairing without being asked for, but the history of a1 only
        // after openChat.
        until("чаты") { host.state.value.chats.map { it.name } == listOf("Alice") }
        host.openChat("a1")
        until("история") { host.state.value.messages.map { it.id } == listOf("m1", "m2") }
        val arrivals = Arrivals()
        // An Arrivals created after the history has loaded reports nothing new; later it must
        // report exactly the ids of the sent message and the received one.
        assertTrue(arrivals.newcomers(host.state.value.messages).isEmpty())
        assertTrue(host.sendText("a1", "hello"))
        // A send with an empty chat key is refused with false.
        assertFalse(host.sendText("", "hello"))
        until("своё") { host.state.value.messages.any { it.mine && it.text == "hello" } }
        phone.command("say a1 hi")
        until("чужое") { host.state.value.messages.any { !it.mine && it.text == "hi" } }
        val fresh = host.state.value.messages.filter { it.text == "hello" || it.text == "hi" }.map { it.id }.toSet()
        assertEquals(fresh, arrivals.newcomers(host.state.value.messages))
    }

    @Test
    fun previewsAndAttachments() {
        val host = started()
        val phone = phone()
        val opened = CopyOnWriteArrayList<File>()
        host.onOpen = { opened += it }
        pair(host, phone)
        host.openChat("a1")
        until("история") { host.state.value.messages.size == 2 }
        // The preview for m2 arrives in previews as the raw bytes of the phone's file.
        host.requestPreview("m2")
        until("превью") { host.state.value.previews["m2"] != null }
        assertArrayEquals(photo.readBytes(), host.state.value.previews["m2"])
        // prepareAttachment fetches the file, marks its transfer item done and hands the local
        // copy to onOpen.
        host.prepareAttachment("m2")
        until("вложение открыто") { opened.isNotEmpty() }
        assertArrayEquals(photo.readBytes(), opened.single().readBytes())
        assertTrue(host.state.value.items.single { it.forId == "m2" }.done)
        // m1 is a text message with no file, so the failure is recorded under openFailed and
        // nothing is left in preparing.
        host.prepareAttachment("m1")
        until("отказ") { host.state.value.openFailed["m1"] == "Файла нет на телефоне" }
        assertTrue(host.state.value.preparing.isEmpty())
    }

    @Test
    fun heartbeatPingsAndDropsASilentPhone() {
        // Short timing values, with the phone pinging every 300 ms, keep the ping and the silence
        // timeout within a few seconds. A muted phone must drive the host into RECONNECTING.
        val host = started(LinkHost.Timing(400, 1_500))
        val phone = phone(pingMs = 300)
        pair(host, phone)
        assertNotNull(phone.next("ping", 3_000))
        phone.command("mute")
        until("молчание") { host.state.value.phase == Phase.RECONNECTING }

        // A ping that cannot be written drops the connection and clears the flag.
        val broken = object : LinkTransport {
            override val describe = "test"
            override val input = java.io.ByteArrayInputStream(ByteArray(0))
            override val output = object : OutputStream() { override fun write(b: Int) = throw IOException("закрыт") }
            override fun close() {}
        }
        val eph = LinkCrypto.ephemeral()
        // Throwaway keys and filler bytes are enough here, because the connection only has to
        // exist and never carries a frame.
        val crypto = LinkCrypto.derive("desk", eph, LinkCrypto.ephemeral().public.encoded, ByteArray(32), ByteArray(1), ByteArray(1))
        val conn = host(LinkHost.Timing(400, 1_500)).Connection(broken, crypto, "x", eph.public.encoded, "x")
        // pinging is set as if a ping were in flight. pingConnection must close the connection
        // when the write fails and reset the flag.
        conn.pinging.set(true)
        pingConnection(conn)
        assertTrue(conn.closed.get())
        assertFalse(conn.pinging.get())
    }

    @Test
    fun sendFolderAndFiles() {
        val host = started()
        val phone = phone()
        pair(host, phone)
        val a = File(dir, "a.txt").apply { writeText("hello") }
        val b = File(dir, "b.txt").apply { writeText("world!") }
        val c = File(dir, "c.jpg").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        // sendFolder suspends, so it runs under runBlocking. The folder's 11 bytes are 5 for
        // "hello" plus 6 for "world!".
        runBlocking { sendFolder(host, LinkHost.Folder("f1", "Docs", listOf(a, b), 11)) }
        host.transfer(c, listOf("a1"), "cap", "")
        val folder = phone.next("folder")!!
        // The announcement carries the folder id, name, file count, total bytes and the host's
        // name, Desk, as the sender.
        assertEquals(listOf("f1", "Docs", 2, 11, "Desk"), listOf("id", "name", "count", "bytes", "from").map { folder.get(it) })
        val files = List(3) { phone.next("file")!! }
        // Files arrive in order. The two folder files are tagged f1, and the loose c.jpg has an
        // empty folder and carries the chat list and caption passed to transfer.
        assertEquals(listOf("a.txt" to "f1", "b.txt" to "f1", "c.jpg" to ""), files.map { it.getString("name") to it.getString("folder") })
        assertEquals(listOf("a1", "cap"), listOf(files[2].getJSONArray("chats").getString(0), files[2].getString("caption")))
        until("файлы дошли") { host.state.value.items.size == 3 && host.state.value.items.all { it.done } }
        until("файлы на телефоне") { listOf(a, b, c).all { File(dir, "phone/received/${it.name}").length() == it.length() } }
        listOf(a, b, c).forEach { assertArrayEquals(it.readBytes(), File(dir, "phone/received/${it.name}").readBytes()) }
    }

    @Test
    fun clipboardBothWays() {
        val host = started()
        val phone = phone()
        var clip: String? = "start"
        val incoming = CopyOnWriteArrayList<String>()
        host.onClipboard = { incoming += it }
        // ClipboardSync reads and writes a local variable here instead of the system clipboard.
        val sync = ClipboardSync(read = { clip }, write = { clip = it })
        val scope = CoroutineScope(Dispatchers.Default)
        open += AutoCloseable { scope.cancel() }
        // The pump runs on the Default dispatcher until the scope is cancelled at teardown.
        scope.launch { pumpClipboard(host, sync, mutableStateOf(null)) }
        pair(host, phone)
        // The pause lets the pump read the starting value before it changes; only the change to x
        // is expected on the phone.
        Thread.sleep(700)
        clip = "x"
        assertEquals("x", phone.next("clipboard")!!.getString("text"))
        // An empty clipboard is not sent, so the phone sees nothing within 1.2 s.
        clip = ""
        assertNull(phone.next("clipboard", 1_200))
        phone.command("clip hi")
        until("буфер с телефона") { incoming == listOf("hi") }
    }

    @Test
    fun botToolRequestsFollowGrants() {
        val host = started()
        val phone = phone()
        val notice = mutableStateOf("")
        val ask = mutableStateOf<PendingBotTool?>(null)
        var clip: String? = ""
        val clipboard = ClipboardSync(read = { clip }, write = { clip = it })
        runBlocking {
            // wireLinkHost connects the host's events to the state holders passed in; a tool
            // request without a grant ends up in ask.
            wireLinkHost(host, clipboard, notice, mutableStateOf(""), mutableStateOf(emptySet()), ask,
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(null))
        }
        pair(host, phone)
        // A made-up 64-character fingerprint.
        val fp = "c".repeat(64)
        val request = JSONObject().put("media", "m1").put("fingerprint", fp).put("action", "clipboard").put("bot", "Gen").put("text", "t")
        phone.command("tool $request")
        until("вопрос") { ask.value != null }
        assertEquals(listOf("m1", fp, true, "t"), ask.value!!.let { listOf(it.media, it.fingerprint, it.fromPhone, it.payload.optString("text")) })
        // Once clipboard is granted for this media and fingerprint, the same request runs without
        // asking: the clipboard gets the text and a notice is set.
        BotToolGrants.allow("m1", fp, "clipboard")
        ask.value = null
        phone.command("tool $request")
        until("буфер от бота") { clip == "t" && notice.value.isNotEmpty() }
        assertNull(ask.value)
        // With an empty fingerprint the request is refused with a notice and is not run.
        phone.command("tool ${request.put("fingerprint", "")}")
        until("отказ") { notice.value == "Программа прислала просьбу без проверенной версии — отклонено" }
    }

    @Test
    fun botBundleIsDelivered() {
        val host = started()
        val phone = phone()
        val bundles = CopyOnWriteArrayList<Pair<String, File?>>()
        // onBotBundle receives the media id together with the local folder, or null when there is
        // no bundle.
        host.onBotBundle = { media, dir -> bundles += media to dir }
        pair(host, phone)
        host.requestBotBundle("m1")
        until("программа") { bundles.isNotEmpty() }
        val (media, got) = bundles.single()
        assertEquals("m1", media)
        assertEquals(listOf("main.js", "ui/a.txt").map { File(bot, it).readText() }, listOf("main.js", "ui/a.txt").map { File(got, it).readText() })
        // The received copy must have the same fingerprint as the source folder, not only the same
        // file contents.
        assertEquals(su.garrotec.link.LinkBotBundle.fingerprintOf(bot), su.garrotec.link.LinkBotBundle.fingerprintOf(got!!))
        host.requestBotBundle("m9")
        until("нет программы") { bundles.size == 2 }
        assertEquals("m9" to null, bundles[1])
    }

    @Test
    fun revokingThePhoneTellsItAndDropsIt() {
        val host = started()
        val phone = phone()
        // DeskDevices is handed the host so that revoking a device can reach the connected phone.
        DeskDevices.host = host
        pair(host, phone)
        val before = host.state.value.pairing
        DeskDevices.revoke(DeskDevices.devices().single().id)
        // The revocation in the phone's revoked message must verify and name this desk as its
        // issuer; the host then goes back to waiting with a new pairing.
        val revocation = DeviceRevocation.fromJson(phone.next("revoked")!!.getJSONObject("revocation"))!!
        assertTrue(revocation.verify())
        assertEquals(DeskDevices.id, revocation.issuerId)
        until("новый QR") { host.state.value.phase == Phase.WAITING && host.state.value.pairing !== before }
    }

    @Test
    fun syncOverTheLink() {
        val host = started()
        pair(host, phone())
        // The pinned chats and folders from the phone's sync data must reach DeskSync after
        // pairing.
        until("сверка") { DeskSync.pinned == listOf("a1") && DeskSync.folderOf["a1"] == "Work" }
    }

    @Test
    fun syncConnectIsRetriedAfterAFailedHello() {
        val connection = Any()
        val hellos = CopyOnWriteArrayList<JSONObject>()
        // The first connect's sender throws. A second connect on the same connection object must
        // still get its hello.
        DeskSync.connect(connection) { throw IOException("обрыв") }
        DeskSync.connect(connection) { hellos += it }
        until("hello") { hellos.any { it.optString("op") == "hello" } }
        DeskSync.disconnect()
    }

    @Test
    fun deviceMediaActionsWithoutPhone() {
        // Disconnecting first makes sure no phone is attached, so both actions take their no-phone
        // path.
        DeskSync.disconnect()
        val notice = mutableStateOf("")
        val item = SyncHub.MediaItem("a".repeat(64), SyncKind.PHOTO, false, SyncHub.MediaRef("a".repeat(64), "p.png", "image/png", 1))
        DeviceMediaFetchAction(item, notice)()
        until("нет телефона") { notice.value == "Телефон не подключён" }
        // A minimal LazyItemScope whose modifiers return the receiver unchanged.
        val items = object : LazyItemScope {
            override fun Modifier.fillParentMaxSize(fraction: Float) = this
            override fun Modifier.fillParentMaxWidth(fraction: Float) = this
            override fun Modifier.fillParentMaxHeight(fraction: Float) = this
        }
        // With null bytes the save callback writes nothing and only sets the notice.
        DeviceMediaSaveCallback(items, File(dir, "out.png"), notice)(null)
        assertEquals("Байтов ещё нет здесь — «Скачать сюда»", notice.value)
    }

    @Test
    fun closeSaysByeAndEndsEverything() {
        val host = started()
        val phone = phone()
        pair(host, phone)
        host.close("Окно закрыто")
        // The second close has no effect: the error keeps the first reason and the phone gets its
        // bye.
        host.close("ещё раз")
        assertNotNull(phone.next("bye"))
        assertEquals(Phase.CLOSED, host.state.value.phase)
        assertEquals("Окно закрыто", host.state.value.error)
        // After close, awaitConnection returns null instead of waiting.
        assertNull(runBlocking { host.awaitConnection() })
    }
}
