/*
 * Drives the desktop window end to end. A real LinkHost pairs over loopback with a PhoneStandIn,
 * and the window is drawn headless with Compose UI tests. Each test builds a fresh host and phone,
 * registers both in `open` so teardown closes them, calls `window` and then `pair`, and only then
 * exercises one area: chats and drafts, attachments and transfers, clipboard and devices, bot
 * tools, bot programs, drag-and-drop, or chat invites. The window's outside effects go into the
 * test's own mutable states, so assertions read them directly. Waits use `until` on host state or
 * shown text, never fixed sleeps.
 */
package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.LinkHost.Phase
import su.garrotec.desktop.lios.DesktopApp
import su.garrotec.desktop.lios.DesktopSession
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.lios.LappManifest
import su.garrotec.lios.NetEnvelope
import su.garrotec.lios.SessionType
import su.garrotec.lios.TestLapp
import su.garrotec.desktop.lios.DesktopChatNet
import javax.swing.SwingUtilities
import su.garrotec.stubs.phone.PhoneStandIn
import su.garrotec.ui.botui.BotAppProtocol

/** The window's jobs with a real LinkHost and the phone stand-in over loopback, drawn headless. */
@OptIn(ExperimentalTestApi::class)
class WindowJobsTest {
    /**
     * The static temp home is injected before `setUp` runs, so every test in the class shares one
     * redirected home folder.
     */
    companion object {
        @TempDir
        @JvmStatic
        lateinit var home: File

        @BeforeAll
        @JvmStatic
        fun setUp() {
            // Hardware keys are switched off before any window code runs; the device test later
            // checks that the move-key button is disabled.
            System.setProperty("garrotec.hardware.keys", "false")
            // Pointing `user.home` at the temp folder keeps anything the app stores under the home
            // directory out of the real account.
            System.setProperty("user.home", home.path)
        }

        /** The bot card of BotCardCheck.kt. */
        const val CARD = "GARROTEC_BUTTONS_V1\n{\"title\":\"Приложение\",\"body\":\"Кнопка ниже\"," +
            "\"theme\":{\"accent\":\"#22D3EE\",\"columns\":1},\"buttons\":[{\"label\":\"Открыть приложение\"," +
            "\"hint\":\"Каталог и заявка\",\"payload\":\"OPEN_APP:business\"," +
            "\"action\":\"web_app\",\"color\":\"#22D3EE\",\"type\":\"primary\"}]}"
    }

    /**
     * A per-test folder that holds the sync and device stores, the phone's files and the files
     * each test creates.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Everything that must be closed after a test; `tearDown` closes them in reverse order of
     * registration.
     */
    private val open = ArrayList<AutoCloseable>()
    private val clipboard = mutableStateOf("")
    /**
     * Set by the window when a bot card's app button waits for its bundle; holds the media id and
     * the title, e.g. "business" to "Приложение".
     */
    private val waiting = mutableStateOf<Pair<String, String>?>(null)
    private val journal = mutableStateOf(false)
    private val notice = mutableStateOf("")
    private val link = mutableStateOf("")
    /**
     * The bot tool request now asking the user; it returns to null once it is answered.
     */
    private val ask = mutableStateOf<PendingBotTool?>(null)
    private val program = mutableStateOf<Triple<String, String, File>?>(null)
    /**
     * The media ids the user has allowed; revoking a grant must empty it.
     */
    private val allowed = mutableStateOf(emptySet<String>())
    private val passport = mutableStateOf<Triple<String, String, File>?>(null)
    /**
     * The window reads and writes `clipboard` through this sync object instead of the system
     * clipboard, so tests can set and check it.
     */
    private val clip = ClipboardSync({ clipboard.value }, { clipboard.value = it })

    /**
     * Each test gets fresh device and sync stores, so pins, drafts and trusted devices from one
     * test never reach the next.
     */
    @BeforeEach
    fun fresh() {
        DeskDevices.root = File(dir, "devices")
        DeskSync.root = File(dir, "sync")
    }

    @AfterEach
    fun tearDown() = open.reversed().forEach { runCatching { it.close() } }

    /**
     * Builds one incoming message (`mine` false) with a fixed timestamp; `media` is true and
     * `file` carries the path only when a file is given.
     */
    private fun message(id: String, text: String, kind: String = "text", file: File? = null) =
        JSONObject().put("id", id).put("text", text).put("mine", false).put("time", 1_700_000_000_000).put("kind", kind)
            .put("media", file != null).apply { file?.let { put("file", it.path) } }

    /**
     * The phone always holds two chats: "a1" with the given messages and a name that defaults to
     * "Аня", and "b1" named "Боб" with none.
     */
    private fun phone(vararg a: JSONObject, bots: JSONArray = JSONArray(), name: String = "Аня"): PhoneStandIn {
        val data = JSONObject().put("name", "Тест").put("bots", bots).put("chats", JSONArray()
            .put(JSONObject().put("pk", "a1").put("name", name).put("messages", JSONArray(a.toList())))
            .put(JSONObject().put("pk", "b1").put("name", "Боб").put("messages", JSONArray())))
        return PhoneStandIn(data, File(dir, "phone"), print = {}).also { open += it }
    }

    /**
     * Binding port 0 and closing the socket finds a free local port for the host's URL; the host
     * also becomes `DeskDevices.host` and closes at teardown.
     */
    private fun host() =
        LinkHost("Desk", LinkHost.Timing(10_000, 30_000), "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        .also { h -> DeskDevices.host = h; open += AutoCloseable { h.close("конец теста") } }

    /**
     * Hands the window every shared state this class holds, so each test can drive the window and
     * observe it through them.
     */
    private fun ComposeUiTest.window(host: LinkHost) = setContent {
        AppWindowBody(null, host, waiting, journal, clip, notice, link, ask, program, allowed, passport)
    }

    /**
     * Waits up to 15 s by default for `check`, re-evaluating it as the UI idles.
     */
    private fun ComposeUiTest.until(timeoutMs: Long = 15_000, check: () -> Boolean) =
        waitUntil(timeoutMillis = timeoutMs, condition = check)

    /**
     * Counts matching nodes rather than asserting one, so it returns false on zero matches and
     * does not fail on several.
     */
    private fun ComposeUiTest.shown(text: String, substring: Boolean = false) =
        onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** Scans the window's QR with zxing, then pairs: codes, confirm on the phone, "Подтвердить" here. */
    private fun ComposeUiTest.pair(host: LinkHost, phone: PhoneStandIn) {
        // The pairing offer appears asynchronously after the window starts.
        until { host.state.value.pairing != null }
        // Draws the same QR bitmap the window shows, then reads back its ARGB pixels for zxing.
        val image = qrBitmap(host.state.value.pairing!!.encode()).toAwtImage()
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
        // PURE_BARCODE tells zxing the image holds only the code with no border or skew.
        val text = QRCodeReader().decode(bitmap, mapOf(DecodeHintType.PURE_BARCODE to true)).text
        // The decoded text must match the offer exactly, so the drawn QR carries it without loss.
        assertEquals(host.state.value.pairing!!.encode(), text)
        // The phone pairs from the scanned text, not from the host object.
        phone.pair(text)
        // The host only enters CONFIRMING once the phone has its code, and the window must show
        // that same code.
        until { host.state.value.phase == Phase.CONFIRMING && phone.code.isNotEmpty() }
        assertTrue(shown(phone.code))
        // The phone confirms first, and the window's button is pressed only after `phoneConfirmed`
        // is set.
        phone.command("confirm")
        until { host.state.value.phoneConfirmed }
        onNodeWithText("Подтвердить").performClick()
        // Both sides must end up connected, and the host must record that the computer approved.
        until { host.state.value.phase == Phase.CONNECTED && phone.connected }
        assertTrue(host.state.value.computerApproved)
    }

    @Test
    fun pairChatsDraftBotCardAndHiddenPayloads() = runComposeUiTest {
        val host = host()
        val phone = phone(
            message("m1", "привет от Ани"), message("m2", CARD),
            message("m3", "GARROTEC_WEBAPP_DATA_V1\n{}"), message("m4", "GARROTEC_APP_V1\n{}"),
        )
        window(host)
        pair(host, phone)
        // Chats: open A, pin B.
        until { shown("Аня") && shown("Боб") }
        onNodeWithText("Аня").performClick()
        until { host.state.value.openChat == "a1" && shown("привет от Ани") }
        // Index 1 is the second chat row's star, so "b1" becomes the first pinned chat.
        onAllNodesWithText("☆")[1].performClick()
        until { DeskSync.pinned.firstOrNull() == "b1" }
        // Draft: type in A, go to B and back, Enter sends it.
        onNode(hasSetTextAction() and hasText("Сообщение")).performTextInput("привет")
        onNodeWithText("Боб").performClick()
        until { host.state.value.openChat == "b1" }
        onNodeWithText("Аня").performClick()
        // Returning to a1 must bring its draft back into the field.
        until { host.state.value.openChat == "a1" && shown("привет") }
        val typed = onNode(hasSetTextAction() and hasText("привет"))
        typed.performClick()
        // Enter sends the draft; the phone's next send_text carries the typed text.
        typed.performKeyInput { pressKey(Key.Enter) }
        assertEquals("привет", phone.next("send_text")!!.getString("text"))
        val field = hasSetTextAction() and hasText("привет")
        // After sending, the stored draft is empty and no field still holds the text.
        until { DeskSync.draft("a1") == "" && onAllNodes(field).fetchSemanticsNodes().none() }
        // Hidden payloads stay out of the chat and show in the journal.
        assertTrue(!shown("GARROTEC_", substring = true))
        // With the journal open, both hidden payloads show up.
        journal.value = true
        until { shown("GARROTEC_WEBAPP_DATA_V1", substring = true) && shown("GARROTEC_APP_V1", substring = true) }
        // The bot card's button.
        // The phone keeps quiet, so its answer about the bundle (it has none) does not end the wait.
        phone.command("mute")
        onNodeWithText("Открыть приложение").performClick()
        // Clicking the card's button records the media id from the payload and the card's title.
        assertEquals("business" to "Приложение", waiting.value)
        val click = phone.next("send_text")!!.getString("text")
        // The click also goes to the chat as a button-click message carrying the button's payload.
        assertTrue(click.startsWith("GARROTEC_BUTTON_CLICK_V1\n") && "OPEN_APP:business" in click, click)
    }

    /** Goes to [folder] in the open picker and picks [names] with the action [action]. */
    private fun ComposeUiTest.pickFiles(folder: File, names: List<String>, action: String) {
        val path = onNode(hasSetTextAction() and hasText("Путь"))
        path.performTextReplacement(folder.path)
        path.performKeyInput { pressKey(Key.Enter) }
        until { names.all { shown(it) } }
        names.forEach { onNodeWithText(it).performClick() }
        onAllNodesWithText(action).onLast().performClick()
    }

    @Test
    fun previewsOpenVoiceTransfersAndSendingFiles() = runComposeUiTest {
        val photo = File(dir, "cat.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo)
        val doc = File(dir, "doc.pdf").apply { writeText("%PDF doc") }
        val voice = File(dir, "v.wav").also {
            val format = AudioFormat(8000f, 16, 1, true, false)
            // 1600 bytes of zeros at 16-bit mono make 800 frames, i.e. 0.1 s of silence at 8000
            // Hz.
            val silence = AudioInputStream(ByteArrayInputStream(ByteArray(1600)), format, 800)
            AudioSystem.write(silence, AudioFileFormat.Type.WAVE, it)
        }
        val host = host()
        val phone = phone(
            message("p1", "", "photo", photo), message("d1", "док", "document", doc),
            message("v1", "", "voice", voice).put("duration", 1),
        )
        window(host)
        pair(host, phone)
        val opened = CopyOnWriteArrayList<File>()
        // Opened files are collected here instead of being passed to the system opener.
        host.onOpen = { opened += it }
        until { shown("Аня") }
        onNodeWithText("Аня").performClick()
        // Previews: asked once per attachment, the photo drawn.
        until { host.state.value.previews["p1"] != null && shown("нет превью") }
        onNodeWithContentDescription("превью").assertExists()
        // The second "Открыть" belongs to the document; the opened file must equal its bytes.
        onAllNodesWithText("Открыть")[1].performClick()
        until { opened.isNotEmpty() }
        assertArrayEquals(doc.readBytes(), opened.single().readBytes())
        // Voice: fetched, then played (or the code's own message without a sound device).
        onNodeWithText("▶").performClick()
        // Playback counts as reached when the audio state names v1 and either plays or reports an
        // error, so the check also holds on machines without a sound device.
        until { LinkAudio.state.value.let { it.id == "v1" && (it.playing || it.error.isNotBlank()) } }
        LinkAudio.stop()
        // The file fetched for playing is not also opened in the system.
        assertEquals(1, opened.size)
        // An incoming file finishes in the transfers.
        phone.command("send ${photo.path}")
        // An incoming file sent on the phone's own initiative has an empty `forId`, unlike files
        // fetched for a message.
        until { host.state.value.items.any { it.incoming && it.forId == "" && it.done } }
        onNodeWithText("↓ cat.png").assertExists()
        // Files into the chat: the composer text is the first file's caption.
        val docs = File(dir, "docs").apply { mkdir() }
        listOf("x.pdf", "y.pdf", "z.txt").forEach { File(docs, it).writeText(it) }
        onNode(hasSetTextAction() and hasText("Сообщение")).performTextInput("смотри")
        onNodeWithText("Файлы").performClick()
        // Picks only x.pdf and y.pdf of the three files.
        pickFiles(docs, listOf("x.pdf", "y.pdf"), "Отправить")
        val x = phone.next("file")!!
        val y = phone.next("file")!!
        // Reduces a sent-file record to its name, its first target chat and its caption.
        fun JSONObject.sent() = listOf(getString("name"), getJSONArray("chats").getString(0), getString("caption"))
        assertEquals(listOf("x.pdf", "a1", "смотри"), x.sent())
        // The caption goes only with the first file; the second is sent with an empty one.
        assertEquals(listOf("y.pdf", "a1", ""), y.sent())
        // A folder to the phone: its header, then its files carrying the folder id.
        onNodeWithText("Папку на телефон").performClick()
        pickFiles(docs, listOf("x.pdf", "y.pdf", "z.txt"), "Отправить")
        val folder = phone.next("folder")!!
        // The folder header carries the folder's name, its file count (3) and the sender's name.
        val header = folder.run { listOf(getString("name"), getInt("count"), getString("from")) }
        assertEquals(listOf("docs", 3, "Desk"), header)
        // All three files that follow refer to the header's id.
        repeat(3) { assertEquals(folder.getString("id"), phone.next("file")!!.getString("folder")) }
    }

    @Test
    fun clipboardSwitchDeviceMediaDevicesAndBotTools() = runComposeUiTest {
        val host = host()
        val phone = phone()
        window(host)
        pair(host, phone)
        // Clipboard switch: nothing goes out while it is off.
        mainClock.advanceTimeBy(1_200)
        onNode(isToggleable()).performClick()
        clipboard.value = "abc"
        mainClock.advanceTimeBy(1_500)
        // With the switch off, no clipboard message arrives within 500 ms.
        assertEquals(null, phone.next("clipboard", 500))
        onNode(isToggleable()).performClick()
        clipboard.value = "abd"
        var sent: JSONObject? = null
        // Polls with a 20 ms wait inside `until`, keeping the first message that arrives.
        until { sent = phone.next("clipboard", 20); sent != null }
        assertEquals("abd", sent!!.getString("text"))
        // Device media: add, remove, the video policy.
        onNodeWithText("Медиа").performClick()
        val pics = File(dir, "pics").apply { mkdir() }
        ImageIO.write(BufferedImage(6, 6, BufferedImage.TYPE_INT_RGB), "png", File(pics, "p.png"))
        onNodeWithText("Добавить").performClick()
        pickFiles(pics, listOf("p.png"), "Добавить")
        until { shown("Добавлено") && shown("p.png") }
        until { onAllNodesWithContentDescription("p.png").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Убрать").performClick()
        until { shown("Убрано — и с телефона") && !shown("p.png") }
        // Index 1 picks the second "все" control; the saved policy must read "all,all,all".
        onAllNodesWithText("все")[1].performClick()
        until { File(DeskSync.root, "media-policy.txt").let { it.isFile && it.readText() == "all,all,all" } }
        // Trusted devices: revoking the phone tells it and saves.
        onNodeWithText("Устройства").performClick()
        // With hardware keys off, moving the key to a hardware device is not offered.
        onNodeWithText("Перенести ключ в аппаратный носитель").assertIsNotEnabled()
        val version = DeskDevices.version
        // Revoking the phone sends it a "revoked" message, marks the stored device and bumps the
        // store version by exactly one.
        onNodeWithText("Отозвать").performClick()
        assertTrue(phone.next("revoked") != null)
        until { DeskDevices.devices().single().revokedAt != null }
        assertEquals(version + 1, DeskDevices.version)
        // Bot notice and job card.
        host.onBotTool("Готово")
        host.onBotToolLink("1778059000000-preview")
        until { shown("Готово") && shown("1778059000000-preview") }
        onNodeWithText("Назад").performClick()
        // "Назад" clears the link state, and the job card leaves the screen.
        until { link.value.isEmpty() && !shown("1778059000000-preview") }
    }

    @Test
    fun botToolAskGrantAndRevoke() = runComposeUiTest {
        val host = host()
        val phone = phone()
        window(host)
        pair(host, phone)
        // A 64-character fingerprint in the tool request.
        val fp = "ab".repeat(32)
        val tool = """tool {"media":"business","fingerprint":"$fp","action":"clipboard","bot":"Бот","text":"t"}"""
        // The phone forwards the tool request; the window asks the user, naming the bot and the
        // action.
        phone.command(tool)
        until { shown("«Бот» просит: clipboard") }
        // The pending ask is marked as coming from the phone.
        assertTrue(!ask.value!!.fromPhone.not())
        // "Всегда" performs the action, which writes "t" to the clipboard, clears the ask and
        // stores a grant keyed by the media id.
        onNodeWithText("Всегда").performClick()
        until { clipboard.value == "t" && ask.value == null }
        assertTrue(BotToolGrants.load().any { it.startsWith("business:") })
        // The clipboard is changed so that the second request's effect can be seen.
        clipboard.value = "другое"
        phone.command(tool)
        until { clipboard.value == "t" }
        // With the grant stored, the repeat request runs without asking.
        assertEquals(null, ask.value)
        onNodeWithText("Боты").performClick()
        onNodeWithText("Отозвать").performClick()
        // Revoking in the bots tab removes the stored grant and empties `allowed`.
        until { BotToolGrants.load().none { it.startsWith("business:") } && allowed.value.isEmpty() }
    }

    @Test
    fun botProgramOpensTalksAndCloses() = runComposeUiTest {
        assertEquals(0, ProcessBuilder("sh", "stubs/runner/build.sh").start().waitFor())
        val bundle = File(dir, "bundle").apply { mkdir() }
        File(bundle, "index.html").writeText("<p>app</p>")
        val host = host()
        val bot = JSONObject().put("media", "business").put("title", "Бизнес").put("dir", bundle.path)
        // The phone's bot list maps media id "business" to the bundle folder.
        val phone = phone(message("c1", CARD), bots = JSONArray().put(bot))
        window(host)
        pair(host, phone)
        until { shown("Аня") }
        onNodeWithText("Аня").performClick()
        until { shown("Открыть приложение") }
        onNodeWithText("Открыть приложение").performClick()
        // The bundle arrives: its passport, then the program.
        until { passport.value != null && shown("Программа «Приложение»") }
        // The last "Открыть" is the one in the dialog.
        onAllNodesWithText("Открыть").onLast().performClick()
        val (media, title, appDir) = program.value!!
        assertEquals("business" to "Приложение", media to title)
        val runner = RunnerHost(File("stubs/runner/runtime/bin/java"), File("stubs/runner/garrotec-runner.jar"))
        val delivered = mutableStateOf(0)
        // The stand-in's script and log stay beside the received bundle.
        val files = File(appDir.parentFile, appDir.name + ".runner").apply { mkdir() }
        // Scripts one call from the program: method "ping" with id 1 and empty params.
        File(files, "runner-out.jsonl").writeText("""{"t":"call","id":1,"method":"ping","params":"{}"}""" + "\n")
        runBlocking { launchBotApp(runner, appDir, title, host, media, allowed, ask, program, notice, delivered) }
        val log = File(files, "runner-in.jsonl")
        // The launch handed the program its title.
        until { log.isFile && log.readText().contains("\"title\":\"Приложение\"") }
        // The program's call goes to the chat; the phone's reply comes back to the program.
        val call = generateSequence { phone.next("send_text")?.getString("text") }
            .first { it.startsWith(BotAppProtocol.PREFIX) }.removePrefix(BotAppProtocol.PREFIX)
        val expected = JSONObject("""{"app":"business","id":1,"m":"ping","p":"{}"}""")
        // Both sides are parsed as JSON, so the comparison does not depend on the raw text of the
        // sent call.
        assertEquals(expected.toString(), JSONObject(call).toString())
        // The phone posts the reply to call 1 into chat a1 as an incoming message.
        phone.command("say a1 " + BotAppProtocol.reply("business", 1, "pong"))
        until { host.state.value.messages.any { !it.mine && BotAppProtocol.isProtocol(it.text) } }
        val inbox = host.state.value.messages.filter { !it.mine && BotAppProtocol.isProtocol(it.text) }.map { it.text }
        // Feeds the protocol messages received so far to the runner, which must log the reply.
        runBlocking { runnerDeliveryLoop(inbox, media, runner, delivered) }
        until { log.readText().contains("pong") }
        // "Закрыть": the window forgets the program and the runner is told to close.
        onNodeWithText("Закрыть").performClick()
        assertEquals(null, program.value)
        runner.stop()
        until { log.readText().contains("\"t\":\"close\"") }
        // The same signature again opens without the passport; a program that closes itself leaves no notice.
        onNodeWithText("Открыть приложение").performClick()
        until { program.value != null }
        assertEquals(null, passport.value)
        val again = program.value!!.third
        File(again.parentFile, again.name + ".runner").apply { mkdir() }.resolve("runner-out.jsonl").writeText("""{"t":"closed"}""" + "\n")
        runBlocking { launchBotApp(runner, again, title, host, media, allowed, ask, program, notice, delivered) }
        until { program.value == null }
        // A program that closes itself ends with `program` null and no notice.
        assertEquals("", notice.value)
    }

    @Test
    fun dragToAnotherChatAndTheLiosBotsRequest() = runComposeUiTest {
        val one = File(dir, "one.txt").apply { writeText("1") }
        val two = File(dir, "two.txt").apply { writeText("2") }
        val host = host()
        val phone = phone(
            message("f1", "первый", "document", one), message("f2", "второй", "document", two), name = "БОТ Тест",
        )
        window(host)
        pair(host, phone)
        // Opening attachments only fetches them and hands nothing to the system.
        host.onOpen = {}
        until { shown("БОТ Тест") }
        onNodeWithText("БОТ Тест").performClick()
        until { shown("первый") && shown("второй") }
        onAllNodesWithText("Открыть")[0].performClick()
        onAllNodesWithText("Открыть")[1].performClick()
        // Both fetches finish as transfer items tied to their messages (non-empty `forId`).
        until { host.state.value.items.count { it.done && it.forId.isNotEmpty() } == 2 }
        // Ctrl+click selects both; dragging one of them onto Боб's row forwards both files.
        val field = onNode(hasSetTextAction() and hasText("Сообщение")).apply { performClick() }
        // Ctrl is held through key input on the focused composer while both messages are clicked,
        // so the second click adds to the selection.
        field.performKeyInput { keyDown(Key.CtrlLeft) }
        onNodeWithText("первый").performClick()
        onNodeWithText("второй").performClick()
        field.performKeyInput { keyUp(Key.CtrlLeft) }
        val from = onNodeWithText("второй").fetchSemanticsNode().boundsInRoot
        val to = onNodeWithText("Боб").fetchSemanticsNode().boundsInRoot.center
        onNodeWithText("второй").performMouseInput {
            press()
            // Mouse positions are local to the dragged node, so the target's root centre is
            // shifted by the node's top-left corner.
            val end = Offset(to.x - from.left, to.y - from.top)
            // Ten steps move linearly from the node's centre to the target; at step 10 the factor
            // is exactly 1, so the last move lands on `end`.
            repeat(10) { moveTo(end * ((it + 1) / 10f) + center * (1 - (it + 1) / 10f)) }
            release()
        }
        // Dropping one selected message forwards both files to chat "b1", in either order.
        val sent = listOf(phone.next("file")!!, phone.next("file")!!)
        assertEquals(setOf("one.txt", "two.txt"), sent.map { it.getString("name") }.toSet())
        assertTrue(sent.all { it.getJSONArray("chats").getString(0) == "b1" })
        // The drag state must be cleared after the drop.
        assertTrue(!WindowDrag.active)

        // The LiOS bot: app "bot" runs in the open chat "БОТ Тест"; its tool request (taken as the window's bot loop
        // takes it) asks here, not as the phone's.
        val manifest = LappManifest.parse(
            JSONObject().put("id", "bot").put("name", "Бот").put("version", "1.0.0").put("security_version", 0),
        )
        // A running session of app "bot" is registered by hand and bound to chat a1 through the
        // host's chat port.
        val app = DesktopApp(manifest, false, true, false, "", manifest.session, emptySet())
        val session = DesktopSession(app, 0, emptyMap())
        session.state = DesktopSession.State.RUNNING
        session.chat = chatPortHandler(host)("a1")
        LiosDesktop.sessions += session
        // The session is removed at teardown, so other tests do not see it.
        open += AutoCloseable { LiosDesktop.sessions.remove(session) }
        // Registers the bot's name and fingerprint for the tool grants, so the ask can name it.
        BotToolGrants.describe("bot", "Бот", "cd".repeat(32))
        assertEquals("running" to "bot", app.phase to app.mediaId)
        // The phone posts a tool request with the protocol prefix into a1, which the app's chat
        // log records.
        phone.command("say a1 " + protocolPrefix + """{"action":"clipboard","text":"x"}""")
        until { su.garrotec.desktop.lios.DesktopChatNet.loadLog("bot").any { it.text.startsWith(protocolPrefix) } }
        // Delivers only incoming prefixed messages from peers whose name starts with "БОТ", as the
        // window's bot loop does.
        su.garrotec.desktop.lios.DesktopChatNet.loadLog("bot")
            .filter { !it.mine && it.peer.startsWith("БОТ") && it.text.startsWith(protocolPrefix) }
            .forEach { BotToolBridge.deliver(host, it.text, app.mediaId) { id -> toolPendingAsk(id, ask, clip, host) } }
        until { shown("«Бот» просит: clipboard") }
        // This ask belongs to the desktop app, not to the phone.
        assertTrue(!ask.value!!.fromPhone)
        // "Один раз" allows this one request, which writes "x" to the clipboard.
        onNodeWithText("Один раз").performClick()
        until { clipboard.value == "x" }
    }

    @Test
    fun anInviteInTheChatOpensTheAppThere() = runComposeUiTest {
        // The original root is restored in the cleanup registered below.
        val root = LiosDesktop.root
        // LiosDesktop still writes on its io thread after closeAll, which fails @TempDir's clean-up,
        // so its root is a plain temporary folder (as in LiosDesktopTest).
        val lios = java.nio.file.Files.createTempDirectory("lios").toFile()
        LiosDesktop.root = lios
        open += AutoCloseable {
            // Closes all sessions, restores the root and chat port, deletes the folder and clears
            // stored invites.
            LiosDesktop.closeAll(); LiosDesktop.root = root; DesktopChatNet.chatPort = null; lios.deleteRecursively()
            DesktopChatNet.invites.clear()
        }
        // The test app gets network.session so that it can take part in chat sessions.
        val manifest = TestLapp.manifest().put("id", "demo.chat").put("permissions", JSONArray().put("network.session"))
        val lapp = TestLapp.build(manifest)
        LiosDesktop.install(lapp, false, emptySet(), SessionType.PERSISTENT)
        val host = host()
        // Routes app chat traffic through this host.
        DesktopChatNet.chatPort = chatPortHandler(host)
        val phone = phone()
        window(host)
        pair(host, phone)
        until { shown("Аня") }
        onNodeWithText("Аня").performClick()
        until { host.state.value.openChat == "a1" }
        // A first "hello" envelope for the installed app, sent in chat a1.
        val hello = NetEnvelope("demo.chat", NetEnvelope.newSid(), 1, "hello", "").encode()
        // Delivered on the Swing thread, which the invite handling is run on here.
        SwingUtilities.invokeAndWait { DesktopChatNet.onEnvelope("a1", hello) }
        until { shown("приглашение", substring = true) }
        onNodeWithText("Принять").performClick()
        // Accepting starts a session of the app bound to chat a1, and the invite leaves the
        // screen.
        until { LiosDesktop.sessions.any { it.appId == "demo.chat" && it.chat?.id == "a1" } }
        until { !shown("приглашение", substring = true) }
        // An invite to an app that is not installed says so, in place of "Принять".
        val other = NetEnvelope("demo.none", NetEnvelope.newSid(), 1, "hello", "").encode()
        // The same invite for an app id that is not installed.
        SwingUtilities.invokeAndWait { DesktopChatNet.onEnvelope("a1", other) }
        until { shown("приложение не установлено") }
        // For an app that is not installed the invite offers no accept button.
        onAllNodesWithText("Принять").assertCountEquals(0)
    }
}
