/*
 * Starts LiosCellMain as a separate JVM and talks to it over stdin and stdout, one JSON object per
 * line, each tagged by its "t" field. A reader thread parses stdout into a queue, and take blocks
 * up to 60 s for each expected message. The exchange is fixed. Loading the test package must
 * answer ready, log, ui and stats in that order. A click follows, then an event that loops forever
 * and must end with the CPU-limit message. Next come bytes that are no package. Last, stop must
 * end the process with exit code 0.
 */
package su.garrotec.desktop.lios

import java.io.File
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import su.garrotec.lios.TestLapp

class LiosCellMainTest {
    @Test
    fun theCellProcessRunsAPackageOverJsonLines() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cell = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "su.garrotec.desktop.lios.LiosCellMain")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            val lines = LinkedBlockingQueue<JSONObject>()
            // A daemon thread keeps a blocked read from holding the test JVM open; a non-JSON line
            // throws, ends this thread and makes later takes time out.
            thread(isDaemon = true) { cell.inputStream.bufferedReader().forEachLine { lines += JSONObject(it) } }
            val input = cell.outputStream.bufferedWriter()
            fun send(o: JSONObject) = input.run { write(o.toString()); newLine(); flush() }
            // Returns the next n messages in order, failing if any one takes over 60 s.
            fun take(n: Int) = List(n) { lines.poll(60, TimeUnit.SECONDS) ?: error("the cell is silent") }

            val pkg = Base64.getEncoder().encodeToString(TestLapp.build())
            send(JSONObject().put("t", "load").put("pkg", pkg).put("storage", JSONObject().put("a", "b")))
            val started = take(4)
            assertEquals(listOf("ready", "log", "ui", "stats"), started.map { it.getString("t") })
            // The ready message carries the cell's own pid, which must match the process started
            // here.
            assertEquals(cell.pid(), started[0].getLong("pid"))
            assertEquals("hello", started[1].getString("text"))
            assertTrue(started[3].getLong("instructions") > 0)

            send(JSONObject().put("t", "event").put("kind", "click").put("id", "b1").put("value", "x"))
            // A click is answered by a log of its kind and then stats.
            val clicked = take(2)
            assertEquals("click", clicked[0].getString("text"))
            assertEquals("stats", clicked[1].getString("t"))

            // The endless loop ends in the instruction budget; the cell drops the app and lives on.
            send(JSONObject().put("t", "event").put("kind", "xloop"))
            assertEquals("Программа превысила лимит процессора", take(1)[0].getString("text"))

            // The bytes are valid Base64, so they pass the transport and fail only as a package.
            send(JSONObject().put("t", "load").put("pkg", Base64.getEncoder().encodeToString("bad".toByteArray())))
            val bad = take(1)[0]
            assertEquals("error", bad.getString("t"))
            assertEquals("Это не пакет .lapp", bad.getString("text"))

            send(JSONObject().put("t", "stop"))
            assertTrue(cell.waitFor(20, TimeUnit.SECONDS))
            assertEquals(0, cell.exitValue())
        } finally {
            // Runs even after a failed assertion; after a normal exit it has no process left to
            // kill.
            cell.destroyForcibly()
        }
    }
}
