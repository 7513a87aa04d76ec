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
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what())
    }

    @Test
    fun standInSpeaksRunnerProtocolAndRejectsWrongToken(@TempDir dir: File) {
        // On Linux the runtime is bin/java, where the stand-in wrapper goes.
        assertEquals(File(System.getProperty("user.home"), ".garrotec/runtime/bin/java"), RunnerHost.defaultRuntime())
        assertEquals(0, ProcessBuilder("sh", "stubs/runner/build.sh").inheritIO().start().waitFor())
        val jar = File("stubs/runner/garrotec-runner.jar")
        val java = File("stubs/runner/runtime/bin/java")
        File(dir, "runner-out.jsonl").writeText("""{"t":"call","id":1,"method":"ping","params":"{}"}""" + "\n")
        val host = RunnerHost(java, jar)
        val calls = LinkedBlockingQueue<String>()
        host.onCall = { id, method, params -> calls.put("$id $method $params") }
        assertNull(host.start(dir, "T"))
        assertEquals("1 ping {}", calls.poll(15, TimeUnit.SECONDS))
        assertTrue(host.connected)
        val delivered = mutableStateOf(0)
        val inbox = listOf(
            BotAppProtocol.reply("business", 1, "pong"), BotAppProtocol.reply("other", 2, "nope-7"), "text",
        )
        runBlocking { runnerDeliveryLoop(inbox, "business", host, delivered) }
        assertEquals(3, delivered.value)
        val log = File(dir, "runner-in.jsonl")
        until { log.isFile && log.readText().contains("pong") }
        assertTrue("nope-7" !in log.readText())
        assertTrue(log.readLines().first().contains("\"t\":\"open\"") && log.readText().contains("\"title\":\"T\""))
        host.stop()

        // A runtime that hands the child a wrong token.
        val liar = File(dir, "liar").apply {
            writeText("#!/bin/sh\nfor a do shift; [ \"\$prev\" = --token ] && a=wrong; prev=\$a; " +
                "set -- \"\$@\" \"\$a\"; done\n" +
                "exec '${java.absolutePath}' \"\$@\"\n")
            setExecutable(true)
        }
        val closed = LinkedBlockingQueue<String>()
        val other = RunnerHost(liar, jar).apply { onClosed = { closed.put(it) } }
        assertNull(other.start(File(dir, "x").apply { mkdir() }, "T"))
        assertEquals("в порт постучался кто-то чужой", closed.poll(15, TimeUnit.SECONDS))
    }
}
