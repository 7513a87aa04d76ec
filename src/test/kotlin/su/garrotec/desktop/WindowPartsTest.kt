/*
 * Covers window parts that need no paired phone. A Compose test drives the chat view through a
 * state switch to check the media burst, and another does the same for the link-watch banner.
 * Three tests start a child JVM with the current classpath, through `run` or `underDisplay`. One
 * checks that opening a file calls the system opener found on PATH, one that the `--lios-cell`
 * mode exits without creating files under its home, and one that the main window opens and
 * registers its host and chat port. The two probe objects at the end are the entry points those
 * child processes run.
 */
package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Window jobs that need no phone: the burst, the link-watch banner, the OS opener, the start. */
@OptIn(ExperimentalTestApi::class)
class WindowPartsTest {
    companion object {
        @TempDir
        @JvmStatic
        lateinit var home: File

        @BeforeAll
        @JvmStatic
        fun setUp() {
            System.setProperty("garrotec.hardware.keys", "false")
            System.setProperty("user.home", home.path)
        }
    }

    @TempDir
    lateinit var dir: File

    /**
     * Merges stderr into the output and gives the child an empty stdin, so it cannot block waiting
     * for input. Fails the test if the child has not finished within 60 s, and returns the exit
     * code with everything it printed.
     */
    private fun run(vararg command: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
        val p = ProcessBuilder(*command).redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .apply { environment().putAll(env) }.start()
        val out = p.inputStream.bufferedReader().readText()
        assertTrue(p.waitFor(60, TimeUnit.SECONDS))
        return p.exitValue() to out
    }

    /**
     * The child JVM is the one running the tests, with the same classpath, so it can load the
     * probes below.
     */
    private val jvm = File(System.getProperty("java.home"), "bin/java").path
    private val cp = System.getProperty("java.class.path")

    @Test
    fun newMediaBurstsOnceAndFades() = runComposeUiTest {
        DeskSync.root = File(dir, "sync")
        DeskDevices.root = File(dir, "devices")
        val chat = LinkHost.Chat("a1", "Аня")
        val first = LinkHost.State(
            LinkHost.Phase.CONNECTED, phoneConfirmed = true, openChat = "a1", chats = listOf(chat),
            messages = listOf(LinkHost.ChatMessage("m1", "привет", false)),
        )
        val state = mutableStateOf(first)
        setContent { ChatView(null, LinkHost("Desk"), state.value, mutableStateOf(null), mutableStateOf(null)) }
        waitForIdle()
        // Stops the clock advancing on its own, so the burst's timing can be stepped by hand.
        mainClock.autoAdvance = false
        val photo = LinkHost.ChatMessage("p1", "", false, kind = "photo", hasMedia = true)
        // A new photo message starts the burst: it is there at 100 ms and gone by 1000 ms.
        state.value = first.copy(messages = first.messages + photo)
        mainClock.advanceTimeBy(100)
        onNodeWithTag("burst").assertExists()
        mainClock.advanceTimeBy(900)
        onNodeWithTag("burst").assertDoesNotExist()
        // A new text message does not start a burst.
        state.value = state.value.copy(messages = state.value.messages + LinkHost.ChatMessage("t2", "текст", false))
        mainClock.advanceTimeBy(100)
        onNodeWithTag("burst").assertDoesNotExist()
    }

    @Test
    fun interceptedLinkShowsTheWatchBanner() = runComposeUiTest {
        val ks = File(dir, "ks.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // Creates a self-signed EC certificate that LinkWatch must judge as intercepted.
        val made = run(
            keytool, "-genkeypair", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Evil", "-alias", "e",
            "-keystore", ks.path, "-storetype", "PKCS12", "-storepass", "secret", "-validity", "2",
        )
        assertEquals(0, made.first, made.second)
        val chain = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
            .getCertificateChain("e").map { it as X509Certificate }
        // The cast fails the test if the verdict is anything other than Intercepted.
        val verdict = LinkWatch.verdict("link-server.example", chain) as LinkWatch.Verdict.Intercepted
        val shown = mutableStateOf<LinkWatch.Verdict?>(verdict)
        setContent { Banners(shown.value) }
        onNodeWithText(LinkWatch.message(verdict)).assertExists()
        // An Unknown verdict draws no banner at all, leaving the root with no children.
        shown.value = LinkWatch.Verdict.Unknown("адрес не наш")
        waitForIdle()
        assertTrue(onRoot().onChildren().fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun openFileHandsThePathToTheSystemOpener() {
        val bin = File(dir, "bin").apply { mkdir() }
        val record = File(dir, "opened.txt")
        // A fake xdg-open, first on the child's PATH, appends its arguments to the record file.
        File(bin, "xdg-open").apply { writeText("#!/bin/sh\necho \"$@\" >> '${record.path}'\n"); setExecutable(true) }
        val doc = File(dir, "doc.pdf").apply { writeText("x") }
        val (code, out) = run(jvm, "-cp", cp, "su.garrotec.desktop.OpenFileProbe", doc.path,
            env = mapOf("PATH" to bin.path + ":" + System.getenv("PATH")))
        assertEquals(0, code, out)
        val end = System.currentTimeMillis() + 10_000
        // The opener may finish after the child exits, so the record file is polled for up to 10 s
        // in 50 ms steps.
        while (!record.isFile && System.currentTimeMillis() < end) Thread.sleep(50)
        // The opener gets the document's absolute path.
        assertEquals(doc.absolutePath, record.readText().trim())
    }

    @Test
    fun cellModeRunsNoWindowAndNoSlot() {
        val home = File(dir, "home").apply { mkdir() }
        val (code, out) = run(
            jvm, "-Djava.awt.headless=true", "-Duser.home=${home.path}", "-cp", cp,
            "su.garrotec.desktop.MainKt", "--lios-cell",
        )
        assertEquals(0, code, out)
        // Cell mode must exit with code 0 and create no factory.json anywhere under its home.
        assertFalse(home.walk().any { it.name == "factory.json" })
    }

    @Test
    fun mainOpensTheLinkWindowAndClosingEndsIt() {
        val home = File(dir, "home").apply { mkdir() }
        val (code, out) = underDisplay(
            "su.garrotec.desktop.MainKt", "su.garrotec.desktop.MainProbe",
            props = listOf(
                "-Dgarrotec.update.boot=false", "-Dgarrotec.hardware.keys=false", "-Duser.home=${home.path}",
            ),
        )
        assertEquals(0, code, out)
        // The probe output must report the frame's title, its size, an icon, and a registered host
        // and chat port.
        assertTrue("frame|Garrotec Link|1180x800|icon=true" in out, out)
        assertTrue("check|su.garrotec.desktop.MainProbe|host=true port=null" in out, out)
    }
}

/** Runs openFile on its argument, in a process whose PATH the test chose. */
object OpenFileProbe {
    @JvmStatic
    fun main(args: Array<String>) = openFile(File(args[0]))
}

/** What the started window registered. */
object MainProbe {
    @JvmStatic
    fun probe() = "host=${DeskDevices.host != null} port=${su.garrotec.desktop.lios.DesktopChatNet.chatPort!!("x")}"
}
