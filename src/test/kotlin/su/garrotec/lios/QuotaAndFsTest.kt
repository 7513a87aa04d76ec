package su.garrotec.lios

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import su.garrotec.lios.resources.CpuQuota
import su.garrotec.lios.resources.NetQuota
import su.garrotec.lios.resources.TaskGate

class QuotaAndFsTest {
    @Test
    fun taskGateCountsRequestsAndOneTimer() {
        val gate = TaskGate(2)
        gate.answered()
        assertEquals(0, gate.active)
        assertTrue(gate.openRequest())
        assertTrue(gate.armTimer())
        assertTrue(gate.armTimer())
        assertFalse(gate.openRequest())
        gate.timerDone(); gate.timerDone()
        assertEquals(1, gate.active)
    }

    @Test
    fun netQuotaPassesTheLargestPacketAndRefillsWithTime() {
        var now = 0L
        val quota = NetQuota(8) { now }
        assertTrue(quota.take(8192))
        assertFalse(quota.take(1))
        now += 1000
        assertTrue(quota.take(1000))
        assertFalse(quota.take(1))
        assertEquals(9192, quota.sentBytes)
        assertEquals(2, quota.refused)
    }

    @Test
    fun cpuQuotaSleepsACellAheadOfItsShare() {
        var cpu = 0L
        var wall = 0L
        val sleeps = mutableListOf<Long>()
        val quota = CpuQuota(50, { cpu }, { wall }) { sleeps += it }
        quota.beginCall()
        cpu += 2_000_000; wall += 10
        quota.checkpoint()
        assertEquals(emptyList<Long>(), sleeps)
        cpu += 18_000_000; wall += 0
        quota.checkpoint()
        // 20 ms of CPU at 50 % is due after 40 ms of wall time; 10 ms have passed.
        assertEquals(listOf(30L), sleeps)
        assertEquals(30_000_000, quota.throttledNs)
        quota.endCall()
        assertEquals(20_000_000, quota.usedNs)
    }

    private class Events : CellFs.Listener {
        val log = mutableListOf<String>()
        override fun dataWritten(path: String, bytes: ByteArray) { log += "w $path" }
        override fun dataDeleted(path: String) { log += "d $path" }
    }

    @Test
    fun cellPathsAreCheckedAndRootsKeepTheirRules() {
        val bad = listOf("", "/data/x", "data\\x", "data/../x", "data/./x", "data//x", "data/x\u0001", "data/" + "x".repeat(251), "etc/x", "data")
        bad.forEach { assertNull(CellFs.parse(it), it) }
        assertEquals(CellFs.Root.DATA to "a/b.txt", CellFs.parse("data/a/b.txt"))
        val events = Events()
        val fs = CellFs(mapOf("logo.png" to byteArrayOf(1)), mapOf("old.txt" to byteArrayOf(2), "../bad" to byteArrayOf(3)), 100, 1000, events, { 10L }, 4)
        assertEquals(1, fs.read("app/logo.png")!!.size)
        assertEquals(-1, fs.write("app/logo.png", byteArrayOf(1)))
        assertEquals(0, fs.write("data/notes/a.txt", ByteArray(80)))
        // KV (10) and data files (1 + 80) share the 100 bytes.
        assertEquals(-2, fs.write("data/b.txt", ByteArray(10)))
        assertEquals(0, fs.write("temp/t", ByteArray(500)))
        assertEquals(-2, fs.write("temp/u", ByteArray(500)))
        assertEquals(listOf("notes/a.txt", "old.txt"), fs.list("data/"))
        assertEquals(listOf("a.txt"), fs.list("data/notes"))
        assertNull(fs.list("data/.."))
        val shared = fs.share("../a:b.txt", byteArrayOf(5))!!
        assertTrue(Regex("^shared/[0-9a-f]{12}/_a_b\\.txt$").matches(shared), shared)
        assertEquals(5, fs.read(shared)!![0].toInt())
        assertEquals(-1, fs.write(shared, byteArrayOf(1)))
        assertEquals(4, fs.fileCount)
        assertEquals(-2, fs.write("temp/v", byteArrayOf(1)))
        assertEquals(0, fs.delete("data/old.txt"))
        assertEquals(-1, fs.delete("data/old.txt"))
        assertEquals(listOf("w notes/a.txt", "d old.txt"), events.log)
        assertEquals(80, fs.dataBytes)
        assertEquals(500, fs.tempBytes)
        assertEquals(1, fs.sharedCount)
    }
}
