package su.garrotec.lios

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IpcGuardTest {
    private val types = listOf("ready", "ui", "log", "request", "stored", "fs_write", "fs_delete", "net_send", "net_post", "state", "stats", "error")

    @Test
    fun everyCellMessageTypePassesAndStrangeOnesAreDroppedThenKilled() {
        var now = 0L
        val guard = IpcGuard(IpcLimits.DEFAULT) { now }
        types.forEach { assertEquals(IpcGuard.Verdict.Ok, guard.admit(it, 100), it) }
        repeat(IpcLimits.DEFAULT.maxViolations) { assertTrue(guard.admit("bogus", 10) is IpcGuard.Verdict.Drop) }
        assertTrue(guard.admit("bogus", 10) is IpcGuard.Verdict.Kill)
        assertTrue(IpcGuard().admit("log", 10_000_000) is IpcGuard.Verdict.Kill)
    }

    @Test
    fun limitsLetThroughWhatTheCellLegallySends() {
        val guard = IpcGuard()
        // A 16 MiB file as Base64 in one fs_write line, and a 1 MiB string of escaped chars in a request.
        assertEquals(IpcGuard.Verdict.Ok, guard.admit("fs_write", (16 shl 20) / 3 * 4 + 200))
        val request = JSONObject().put("t", "request").put("id", 1).put("cap", "c".repeat(64)).put("arg", "\u0001".repeat(1 shl 20))
        assertEquals(IpcGuard.Verdict.Ok, guard.admit("request", request.toString().length))
        // One stats line per call, live ticks every 120 ms: well under 100 a second.
        var now = 0L
        val timed = IpcGuard(IpcLimits.DEFAULT) { now }
        repeat(100) { now += 10; assertEquals(IpcGuard.Verdict.Ok, timed.admit("stats", 300)) }
        assertTrue(timed.admit("stats", 300) is IpcGuard.Verdict.Drop)
    }
}
