/*
 * Drives CellRuntime over a test module with a recording host. Construction validates the module
 * and leaves it INSTANTIATED, start runs it, and event feeds it input while the host collects
 * logs, UI JSON, requests, stored values and written files. Further cases check a long storage
 * key, the profile rules that refuse modules, and the instruction budget that stops an endless
 * loop.
 */
package su.garrotec.lios

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import su.garrotec.lios.runtime.RuntimePhase

class CellRuntimeTest {
    /**
     * Records every host callback, in order, so tests can compare exactly what the module asked
     * for.
     */
    private class Rec : CellRuntime.Host {
        val logs = mutableListOf<String>()
        val uis = mutableListOf<String>()
        val requests = mutableListOf<Triple<Int, String, String>>()
        val stored = mutableMapOf<String, String>()
        val written = mutableMapOf<String, String>()

        override fun ui(json: String) { uis += json }
        override fun log(text: String) { logs += text }
        override fun request(id: Int, capability: String, argument: String) { requests += Triple(id, capability, argument) }
        override fun stored(key: String, value: String) { stored[key] = value }
        override fun dataWritten(path: String, bytes: ByteArray) { written[path] = String(bytes) }
    }

    /**
     * The 1000 passed here is the storage limit that the fs_write case runs past.
     */
    private fun runtime(host: Rec, module: ByteArray = TestLapp.appWasm, budget: Long = CellRuntime.DEFAULT_BUDGET) =
        CellRuntime(module, 1, HashMap(), 1000, host, budget)

    @Test
    fun runsAModuleAndDeliversEvents() {
        val host = Rec()
        val rt = runtime(host)
        assertEquals(RuntimePhase.INSTANTIATED, rt.phase)
        // Events are refused with IllegalStateException until start has run.
        assertThrows<IllegalStateException> { rt.event("click", "b1", "x") }
        rt.start()
        assertEquals(listOf("hello"), host.logs)
        assertEquals(listOf("""{"blocks":[{"type":"text","text":"Hi"}]}"""), host.uis)
        rt.event("click", "b1", "x")
        assertEquals(listOf("hello", "click"), host.logs)
    }

    @Test
    fun hostCallsReachStorageFilesAndRequests() {
        val host = Rec()
        val rt = runtime(host).apply { start() }
        rt.event("abi", "", "")
        assertEquals(mapOf("k" to "v"), host.stored)
        // store_get copied the value back; fs_write of 4000 bytes is past the 1000-byte storage.
        assertEquals(listOf("hello", "v", "over"), host.logs)
        assertEquals(mapOf("n.txt" to "hello"), host.written)
        assertEquals("hello", String(rt.fs.read("data/n.txt")!!))
        // The clipboard request stays pending as one task until an event of kind cap answers it.
        assertEquals(listOf(Triple(1, "clipboard.read", "")), host.requests)
        assertEquals(1, rt.usage().tasks)
        rt.event("cap", "clipboard.read", "text")
        assertEquals(0, rt.usage().tasks)
    }

    @Test
    fun aKeyPast64CharsReadsBackWhatWasStoredUnderIt() {
        val key = "k".repeat(70)
        // The module stores one byte under a 70-byte key at offset 0, then reads it back into
        // offset 200 with room for 8. It logs the byte only when store_get returns 1, so the log
        // shows the long key found its value.
        val wat = """(module
            (import "garrotec" "log" (func %log (param i32 i32)))
            (import "garrotec" "store_put" (func %put (param i32 i32 i32 i32) (result i32)))
            (import "garrotec" "store_get" (func %get (param i32 i32 i32 i32) (result i32)))
            (memory 1) (data (i32.const 0) "$key") (data (i32.const 100) "v")
            (func (export "alloc") (param i32) (result i32) (i32.const 4096))
            (func (export "on_event") (param i32 i32 i32 i32 i32 i32))
            (func (export "start")
              (drop (call %put (i32.const 0) (i32.const 70) (i32.const 100) (i32.const 1)))
              (if (i32.eq (call %get (i32.const 0) (i32.const 70) (i32.const 200) (i32.const 8)) (i32.const 1))
                (then (call %log (i32.const 200) (i32.const 1))))))"""
        val host = Rec()
        runtime(host, TestLapp.wasm(wat)).start()
        assertEquals(listOf("v"), host.logs)
    }

    @Test
    fun modulesOutsideTheCellProfileAreRefused() {
        val base = """(memory 1) (func (export "start")) (func (export "on_event") (param i32 i32 i32 i32 i32 i32))
            (func (export "alloc") (param i32) (result i32) (i32.const 0))"""
        // Each module breaks one rule: a WASI import, a start section, no memory, a log import
        // with the wrong signature, or no alloc and on_event exports. The bare base alone is
        // accepted.
        val modules = listOf(
            """(module (import "wasi_snapshot_preview1" "fd_write" (func (param i32 i32 i32 i32) (result i32))) $base)""",
            """(module $base (func %s) (start %s))""",
            """(module ${base.replace("(memory 1)", "")})""",
            """(module (import "garrotec" "log" (func (param i32))) $base)""",
            """(module (memory 1) (func (export "start")))""",
        )
        for (wat in modules) {
            val e = assertThrows<LappException> { runtime(Rec(), TestLapp.wasm(wat)) }
            assertTrue(e.message!!.startsWith("Программа не годится для ячейки: "), e.message)
        }
        runtime(Rec(), TestLapp.wasm("(module $base)"))
    }

    @Test
    fun anEndlessLoopRunsOutOfItsBudget() {
        val rt = runtime(Rec(), budget = 1_000_000).apply { start() }
        // After BudgetExceeded, the recorded total is above the 1 000 000 budget.
        assertThrows<CellRuntime.BudgetExceeded> { rt.event("xloop", "", "") }
        assertTrue(rt.totalInstructions > 1_000_000)
    }
}
