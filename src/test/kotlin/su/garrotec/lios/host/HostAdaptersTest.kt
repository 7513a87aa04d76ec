/*
 * Tests how the host adapters choose a clipboard, file picker and notifier from the window system
 * and the programs found, and how the command runners behave. LinuxHost, WindowsHost and MacHost
 * each get a Rec instead of real processes. The tests can then read back the argv and stdin an
 * adapter produced, and choose the exit code and output it sees. The first test expects to run on
 * Linux, and the last two start real sh, cat and sleep processes.
 */
package su.garrotec.lios.host

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.api.HostPlatform
import su.garrotec.lios.hostadapter.WindowSystem

/** A recording [CommandRunner]: keeps argv and stdin, answers with [answer]. */
class Rec(private val answer: (List<String>) -> Pair<Int, String> = { 0 to "" }) : CommandRunner {
    // Both lists grow by one entry per run, in call order, so calls[i] and stdins[i] belong to the
    // same call; a null stdin stays null.
    val calls = mutableListOf<List<String>>()
    val stdins = mutableListOf<String?>()

    override fun run(command: List<String>, stdin: ByteArray?): Pair<Int, String> {
        calls += command
        // Decoded as UTF-8 so tests can compare plain strings such as "héllo".
        stdins += stdin?.toString(Charsets.UTF_8)
        return answer(command)
    }
}

class HostAdaptersTest {
    /**
     * A vault factory that throws if invoked, so an adapter built with it shows that setting it up
     * did not open the vault.
     */
    private val noVault: () -> DesktopVault = { error("vault called") }
    /**
     * Every call throws IOException, the way a runner reports a program it cannot start.
     */
    private val failing = Rec { throw IOException("нет программы") }

    @Test
    fun adapterIsChosenPerSystemAndEnvironment() {
        // Expects the machine running the tests to be Linux.
        val here = HostAdapters.forThisSystem(noVault)
        assertTrue(here is LinuxHost)
        assertEquals(HostPlatform.LINUX, here.platform)

        val rec = Rec()
        val env = mapOf("WAYLAND_DISPLAY" to "wayland-1", "DISPLAY" to ":0")
        // With both WAYLAND_DISPLAY and DISPLAY set, the window system is X11 on Wayland. Because
        // has answers true for every program, each service takes its command-line tool, and zenity
        // wins over kdialog when both exist.
        val full = LinuxHost(noVault, env = { env[it] }, run = rec, interactive = rec, has = { true })
        assertEquals(WindowSystem.X11_ON_WAYLAND, full.windowSystem)
        assertEquals("wl-clipboard (Wayland)", full.clipboard.via)
        assertEquals("zenity (окно рабочего стола)", full.files.via)
        assertEquals("notify-send (libnotify)", full.notifications.via)

        // A missing program falls back: AWT clipboard and picker, notifications in the window only.
        val bare = LinuxHost(noVault, env = { null }, run = rec, interactive = rec, has = { false })
        assertEquals(WindowSystem.HEADLESS, bare.windowSystem)
        assertTrue(bare.clipboard is AwtClipboard && bare.files is AwtFilePicker)
        assertTrue(bare.notifications === InWindowOnly)
        assertFalse(InWindowOnly.notify("t", "x"))
        // With only DISPLAY set the window system is X11, and since kdialog is the only program
        // found, the picker uses it.
        val kde = LinuxHost(noVault, env = { if (it == "DISPLAY") ":1" else null }, run = rec, interactive = rec, has = { it == "kdialog" })
        assertEquals(WindowSystem.X11, kde.windowSystem)
        assertEquals("kdialog (окно рабочего стола)", kde.files.via)
        // Wayland needs both wl-copy and wl-paste.
        val half = LinuxHost(noVault, env = { if (it == "XDG_SESSION_TYPE") "wayland" else null }, run = rec, interactive = rec, has = { it == "wl-copy" })
        assertEquals(WindowSystem.WAYLAND, half.windowSystem)
        assertTrue(half.clipboard is AwtClipboard)

        val win = WindowsHost(noVault, rec)
        assertEquals(HostPlatform.WINDOWS to WindowSystem.WIN32, win.platform to win.windowSystem)
        assertTrue(win.notifications is ChainNotifier)
        // The first link of the chain succeeds because rec answers exit 0. PowerShell runs the
        // fixed toast script and gets title and text on stdin, joined by a newline, not in argv.
        assertTrue(win.notifications.notify("t", "x"))
        assertEquals(listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", WindowsToast.SCRIPT), rec.calls.last())
        assertEquals("t\nx", rec.stdins.last())

        // Exit code 1 from the runner makes notify return false.
        val mac = MacHost(noVault, Rec { 1 to "" })
        assertEquals(HostPlatform.MACOS to WindowSystem.APPKIT, mac.platform to mac.windowSystem)
        assertFalse(mac.notifications.notify("t", "x"))
    }

    @Test
    fun notifiersPassTitleAndTextAsArguments() {
        val rec = Rec()
        // The title is cleaned before use: the control character becomes a space and the 73
        // characters are cut to 64, giving "-t " plus 61 x's. The "--" keeps a title that starts
        // with a dash from being read as an option.
        assertTrue(NotifySend(rec).notify("-t\u0007" + "x".repeat(70), "body"))
        assertEquals(listOf("notify-send", "--app-name=Garrotec Link", "--", "-t " + "x".repeat(61), "body"), rec.calls.last())
        // A runner that throws is reported as false, not passed on as an exception.
        assertFalse(NotifySend(failing).notify("t", "x"))

        // Title and text travel as script arguments read through argv, so a quote in the title
        // never becomes part of the AppleScript source.
        MacNotifier(rec).notify("a\"b", "c")
        assertEquals(listOf("/usr/bin/osascript", "-e", "on run argv",
            "-e", "display notification (item 2 of argv) with title (item 1 of argv)", "-e", "end run", "a\"b", "c"), rec.calls.last())
        assertFalse(MacNotifier(failing).notify("t", "x"))
        assertFalse(WindowsToast(Rec { 1 to "" }).notify("t", "x"))

        val order = mutableListOf<String>()
        // Test notifier that records its name when called; ok true or false is returned as is, and
        // null makes it throw.
        fun n(name: String, ok: Boolean?) = object : su.garrotec.lios.hostadapter.HostNotifier {
            override val via = name
            override fun notify(title: String, text: String): Boolean { order += name; return ok ?: error("сбой") }
        }
        // The chain tries notifiers in order, treats a throw like false and stops at the first
        // true, so "never" is not called; via joins every name with an arrow.
        val chain = ChainNotifier(n("boom", null), n("no", false), n("yes", true), n("never", true))
        assertEquals("boom → no → yes → never", chain.via)
        assertTrue(chain.notify("t", "x"))
        assertEquals(listOf("boom", "no", "yes"), order)
        // When every notifier fails, the chain returns false.
        assertFalse(ChainNotifier(n("a", false), n("b", false)).notify("t", "x"))
    }

    @Test
    fun waylandClipboardGoesThroughStdinAndStdout() {
        // Answers "abc" to wl-paste and empty output to anything else.
        val rec = Rec { if (it.first() == "wl-paste") 0 to "abc" else 0 to "" }
        // Text goes to wl-copy as UTF-8 on stdin, typed as text/plain.
        assertTrue(WaylandClipboard(rec).write("héllo"))
        assertEquals(listOf("wl-copy", "--type", "text/plain"), rec.calls[0])
        assertEquals("héllo", rec.stdins[0])
        assertEquals("abc", WaylandClipboard(rec).read())
        // A non-zero exit from wl-paste and a runner that throws both read as null.
        assertNull(WaylandClipboard(Rec { 1 to "" }).read())
        assertNull(WaylandClipboard(failing).read())
        assertFalse(WaylandClipboard(failing).write("x"))
    }

    @Test
    fun portalPickerReadsAndWritesTheChosenFile(@TempDir dir: File) {
        val picked = File(dir, "x.txt").apply { writeText("данные") }
        // kdialog's answer is the chosen path with a trailing newline; the picker still finds and
        // reads the file.
        val kde = Rec { 0 to picked.path + "\n" }
        val file = PortalFilePicker("kdialog", kde).open("Pick", "*/*")!!
        assertEquals("x.txt" to "данные", file.name to file.bytes.toString(Charsets.UTF_8))
        assertEquals(listOf("kdialog", "--title", "Pick", "--getopenfilename"), kde.calls[0])
        // A non-zero exit gives null.
        assertNull(PortalFilePicker("zenity", Rec { 1 to "" }).open("Pick", "*/*"))
        // A sparse file one byte over AwtFilePicker.MAX_FILE is refused with null, so this picker
        // uses the same size limit as the AWT picker.
        val big = File(dir, "big").apply { RandomAccessFile(this, "rw").use { it.setLength(AwtFilePicker.MAX_FILE + 1) } }
        assertNull(PortalFilePicker("zenity", Rec { 0 to big.path }).open("Pick", "*/*"))

        val target = File(dir, "out.txt")
        val zenity = Rec { 0 to target.path + "\n" }
        // The name suggested to zenity has slash and colon replaced by underscores ("a/b:c.txt"
        // becomes "a_b_c.txt"), and the bytes go to the path zenity prints.
        assertTrue(PortalFilePicker("zenity", zenity).save("Save", "a/b:c.txt", byteArrayOf(1, 2)))
        assertTrue(zenity.calls[0].containsAll(listOf("--save", "--confirm-overwrite", "--filename=a_b_c.txt")))
        assertEquals(listOf<Byte>(1, 2), target.readBytes().toList())
        // When the dialog exits non-zero, save returns false.
        assertFalse(PortalFilePicker("zenity", Rec { 1 to "" }).save("Save", "a", byteArrayOf(1)))
    }

    @Test
    fun soundRefusesWhatIsNotAudio() {
        val sound = JavaSound()
        // 64 bytes counting 0 to 63 are not in an audio format, so play returns false instead of
        // throwing; stop afterwards must still return normally.
        assertFalse(sound.play(ByteArray(64) { it.toByte() }))
        sound.stop()
    }

    @Test
    fun commandsGetStdinAndGiveExitCodeAndStdout() {
        // The system runner and INTERACTIVE must both keep the same contract.
        for (run in listOf(CommandRunner.SYSTEM, INTERACTIVE)) {
            assertEquals(0 to "héllo", run.run(listOf("cat"), "héllo".toByteArray()))
            // Only stdout is returned; stderr is dropped and exit code 3 is passed through.
            assertEquals(3 to "out\n", run.run(listOf("sh", "-c", "echo out; echo err >&2; exit 3"), null))
            // A program that cannot be started raises IOException rather than returning a non-zero
            // pair.
            assertThrows(IOException::class.java) { run.run(listOf("garrotec-no-such-program"), null) }
            // A background child keeping stderr open (as wl-copy does) does not hold the call.
            val started = System.nanoTime()
            assertEquals(0 to "ok\n", run.run(listOf("sh", "-c", "(sleep 8 >/dev/null) & echo ok"), null))
            // The child sleeps 8 s, so finishing in under 5 s shows the runner returns once sh
            // itself exits.
            assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5))
        }
    }

    @Test
    fun aProgramHoldingStdoutPastTheDeadlineIsKilled() {
        val started = System.nanoTime()
        val e = assertThrows(IllegalStateException::class.java) {
            // A 300 ms deadline against a 30 s sleep: the runner must give up even though the
            // program has already printed output and keeps stdout open.
            runCommand(listOf("sh", "-c", "echo partial; exec sleep 30"), null, 300, TimeUnit.MILLISECONDS)
        }
        // The message begins with the program name, the first argv element.
        assertEquals("sh не ответил", e.message)
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(10))
    }
}
