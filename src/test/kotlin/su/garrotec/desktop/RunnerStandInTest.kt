package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import su.garrotec.ui.botui.BotAppProtocol
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class RunnerStandInTest {
    /**
     * Polls every 50 ms for up to 15 s, then asserts once more so that a timeout fails the test.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
    }

    @Test
    fun standInSpeaksRunnerProtocolAndRejectsWrongToken(@TempDir dir: File) {
        // On Linux the runtime is bin/java, where the stand-in wrapper goes.
        assertEquals(File(System.getProperty("user.home"), ".garrotec/runtime/bin/java"), RunnerHost.defaultRuntime())
        // The build script must exit with 0; its output goes to the test console.
        assertEquals(0, ProcessBuilder("sh", "stubs/runner/build.sh").inheritIO().start().waitFor())
        val jar = File("stubs/runner/garrotec-runner.jar")
        val java = File("stubs/runner/runtime/bin/java")
        // The stand-in's files stay beside the bundle, so the bundle's fingerprint holds.
        val bundle = File(dir, "bundle").apply { mkdir() }
        File(bundle, "index.html").writeText("<p>app</p>")
        val files = File(dir, "bundle.runner").apply { mkdir() }
        File(files, "runner-out.jsonl").writeText("""{"t":"call","id":1,"method":"ping","params":"{}"}""" + "\n")
        val host = RunnerHost(java, jar)
        val calls = LinkedBlockingQueue<String>()
        host.onCall = { id, method, params -> calls.put("$id $method $params") }
        val fingerprint = su.garrotec.link.LinkBotBundle.fingerprintOf(bundle)
        // start returns null on success.
        assertNull(host.start(bundle, "T"))
        assertEquals("1 ping {}", calls.poll(15, TimeUnit.SECONDS))
        assertTrue(host.connected)
        val delivered = mutableStateOf(0)
        // The inbox holds a reply for this business, a reply for another one and a plain string.
        // delivered ends at 3, one per entry, yet the runner's log must hold pong and never
        // nope-7.
        val inbox = listOf(
            BotAppProtocol.reply("business", 1, "pong"), BotAppProtocol.reply("other", 2, "nope-7"), "text",
        )
        runBlocking { runnerDeliveryLoop(inbox, "business", host, delivered) }
        assertEquals(3, delivered.value)
        val log = File(files, "runner-in.jsonl")
        until { log.isFile && log.readText().contains("pong") }
        assertEquals(fingerprint, su.garrotec.link.LinkBotBundle.fingerprintOf(bundle))
        assertTrue("nope-7" !in log.readText())
        // The first line the runner received is an open message, and it carries the title T.
        assertTrue(log.readLines().first().contains("\"t\":\"open\"") && log.readText().contains("\"title\":\"T\""))
        host.stop()

        // A runtime that hands the child a wrong token.
        val liar = File(dir, "liar").apply {
            // The wrapper walks its arguments, swaps the value after --token for "wrong" and then
            // runs the real runtime with them.
            writeText("#!/bin/sh\nfor a do shift; [ \"\$prev\" = --token ] && a=wrong; prev=\$a; " +
                "set -- \"\$@\" \"\$a\"; done\n" +
                "exec '${java.absolutePath}' \"\$@\"\n")
            setExecutable(true)
        }
        val closed = LinkedBlockingQueue<String>()
        val other = RunnerHost(liar, jar).apply { onClosed = { closed.put(it) } }
        assertNull(other.start(File(dir, "x").apply { mkdir() }, "T"))
        // The host closes the run because the connecting peer's token did not match.
        assertEquals("в порт постучался кто-то чужой", closed.poll(15, TimeUnit.SECONDS))

        // A peer that has connected but sent no hello yet gets no body: it is not connected.
        val got = File(dir, "got")
        val silent = File(dir, "silent").apply {
            // The script finds the port, connects through /dev/tcp, never says hello and writes
            // whatever it receives into got.
            writeText("#!/bin/bash\nwhile [ \$# -gt 0 ]; do [ \"\$1\" = --port ] && p=\$2; shift; done\n" +
                "exec 3<>/dev/tcp/127.0.0.1/\$p\ncat <&3 > '${got.absolutePath}'\n")
            setExecutable(true)
        }
        val quiet = RunnerHost(silent, jar)
        assertNull(quiet.start(File(dir, "x"), "T"))
        until { got.isFile }
        // The pause lets the connection settle before deliver; a peer without a hello must stay
        // not connected and get no body.
        Thread.sleep(300)
        quiet.deliver("body")
        assertTrue(!quiet.connected)
        quiet.stop()
        Thread.sleep(300)
        assertTrue("deliver" !in got.readText())
    }

    @Test
    fun aRestartKeepsTheNewRun(@TempDir dir: File) {
        // An empty jar is enough because the child script never reads it.
        val jar = File(dir, "runner.jar").apply { writeText("") }
        // A runtime that connects with its token and exits with 1 once its socket closes: the first
        // run's child does so after the second start.
        val child = File(dir, "child").apply {
            writeText("#!/bin/bash\nwhile [ \$# -gt 0 ]; do case \$1 in --port) p=\$2;; --token) t=\$2;; esac; shift; done\n" +
                "exec 3<>/dev/tcp/127.0.0.1/\$p\necho \"{\\\"t\\\":\\\"hello\\\",\\\"token\\\":\\\"\$t\\\"}\" >&3\n" +
                "cat <&3 >/dev/null; exit 1\n")
            setExecutable(true)
        }
        val closed = LinkedBlockingQueue<String>()
        val host = RunnerHost(child, jar).apply { onClosed = { closed.put(it) } }
        assertNull(host.start(dir, "T"))
        until { host.connected }
        // The second start replaces the first run while its child is still connected.
        assertNull(host.start(dir, "T"))
        until { host.connected }
        // The pause gives the first child time to see its socket close and exit with 1. The new
        // run must still be connected, and onClosed must not have fired.
        Thread.sleep(1_000)
        assertTrue(host.connected)
        assertNull(closed.poll())
        host.stop()
    }
}
