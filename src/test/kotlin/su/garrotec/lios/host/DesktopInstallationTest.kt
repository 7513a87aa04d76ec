package su.garrotec.lios.host

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.AuditKind
import su.garrotec.lios.AuditLog
import su.garrotec.lios.TestLapp
import su.garrotec.lios.diagnostics.CheckStatus
import su.garrotec.lios.diagnostics.CrashReport
import su.garrotec.lios.diagnostics.Redactor
import su.garrotec.lios.diagnostics.RepairHint
import su.garrotec.lios.diagnostics.RuntimeSnapshot
import su.garrotec.lios.recovery.RepairAction

class DesktopInstallationTest {
    @TempDir
    lateinit var dir: File

    private val lios get() = File(dir, "lios")
    private var builtins = mapOf<String, ByteArray>()

    private fun installation() = DesktopInstallation(lios, File(dir, "devices"), { builtins[it] }, { DesktopVault(it) })

    private fun file(path: String, bytes: ByteArray) = File(lios, path).apply { parentFile.mkdirs(); writeBytes(bytes) }

    @Test
    fun doctorFindsBrokenPackageAndRepairPlanQuarantinesIt() {
        val good = TestLapp.build()
        file("packages/demo.hello.lapp", good.copyOf(good.size / 2))
        file("registry.json", JSONObject().put("demo.hello", JSONObject().put("publisher", TestLapp.fingerprint)).toString().toByteArray())
        val inst = installation()
        val report = inst.doctor()
        assertEquals(CheckStatus.FAIL, report.worst)
        val signatures = report.results.first { it.name == "App signatures" }
        assertTrue(signatures.detail.startsWith("demo.hello: пакет повреждён"))
        assertEquals(RepairHint.PACKAGES, signatures.repair)

        val plan = inst.repairPlan()
        assertEquals(listOf(RepairAction.QuarantinePackage("demo.hello", "пакет повреждён")), plan.actions)
        assertEquals(emptyList<String>(), inst.apply(plan, confirmed = false))
        assertEquals(listOf("✓ карантин пакета demo.hello (пакет повреждён)"), inst.apply(plan, confirmed = true))
        assertTrue(File(lios, "quarantine/packages/demo.hello.lapp").isFile)
        val after = inst.doctor()
        assertEquals(CheckStatus.WARN, after.worst)
        assertEquals("в карантине: demo.hello", after.results.first { it.name == "App signatures" }.detail)
        assertEquals(emptySet<String>(), inst.installedIds())
    }

    @Test
    fun repairRestoresBuiltinAndQuarantinesUnreadableData() {
        builtins = mapOf("index.txt" to "b.lapp\n".toByteArray(), "b.lapp" to TestLapp.build())
        file("packages/demo.hello.lapp", TestLapp.build())
        file("security.json", """{"demo.hello":2}""".toByteArray())
        file("data/demo.hello/kv.bin", "not sealed".toByteArray())
        val inst = installation()
        assertEquals(RepairHint.DATA, inst.doctor().results.first { it.name == "App data" }.repair)
        val plan = inst.repairPlan()
        assertEquals(
            listOf(RepairAction.RestoreBuiltin("demo.hello"), RepairAction.QuarantineFile("data/demo.hello/kv.bin")),
            plan.actions,
        )
        assertEquals(2, inst.apply(plan, confirmed = true).count { it.startsWith("✓") })
        assertFalse(File(lios, "packages/demo.hello.lapp").exists())
        assertTrue(File(lios, "quarantine/files/data/demo.hello/kv.bin").isFile)
        assertEquals(CheckStatus.PASS, inst.doctor().worst)
        assertEquals(setOf("demo.hello"), inst.installedIds())
        assertEquals("✗ карантин файла ../x: файла нет", inst.apply(
            su.garrotec.lios.recovery.RepairPlan(listOf(RepairAction.QuarantineFile("../x"))), confirmed = true).single())
    }

    @Test
    fun safeModeOnAndOff() {
        installation().setSafeMode(true, "проверка")
        val mode = installation().safeMode()
        assertEquals("проверка", mode.reason)
        assertFalse(mode.network)
        assertEquals("Безопасный режим: запускаются только встроенные приложения", mode.launchBlock(builtin = false))
        assertNull(mode.launchBlock(builtin = true))
        assertEquals(CheckStatus.WARN, installation().doctor().results.first { it.name == "Safe mode" }.status)
        installation().setSafeMode(false, "проверка")
        assertNull(installation().safeMode().launchBlock(builtin = false))
        assertEquals("", installation().safeMode().reason)
    }

    @Test
    fun crashesRuntimeAndReportWithoutSecrets() {
        val inst = installation()
        inst.recordCrash(CrashReport.ofText("boom\nat x\nmessage=привет мир", "demo.hello", "cell", "cell failure"))
        inst.recordCrash(CrashReport.ofText("\nsecond token=abcdefgh12345678", "demo.hello", "cell", "cell failure"))
        val crashes = inst.crashLog().reports()
        assertEquals(listOf("second token=abcdefgh12345678", "boom"), crashes.map { it.message })
        assertEquals(listOf("at x", "message=привет мир"), crashes[1].frames)
        assertFalse(String(File(lios, "crashes.bin").readBytes()).contains("boom"))

        val pid = ProcessHandle.current().pid()
        inst.writeRuntime(RuntimeSnapshot(pid, 1L, interrupted = listOf("demo.hello")))
        assertEquals(pid, RuntimeSnapshot.fromJson(File(lios, "runtime.json").readText())!!.pid)
        val audit = AuditLog().apply { record(AuditKind.INSTALL, "demo.hello", "ключ -----BEGIN PRIVATE KEY-----MIGH-----END PRIVATE KEY-----") }
        file("audit.bin", DesktopVault(lios).seal(audit.toJson().toByteArray()))
        File(dir, "devices").mkdirs()

        val text = inst.report()
        val json = JSONObject(text)
        assertEquals("garrotec-lios-diagnostics/1", json.getString("report"))
        assertEquals(2, json.getJSONArray("crashes").length())
        assertEquals("install", json.getJSONArray("audit").getJSONObject(0).getString("kind"))
        assertEquals("none", json.getJSONObject("devices").getString("identity"))
        assertEquals(emptyList<String>(), Redactor.leaks(text, listOf("abcdefgh12345678")))
        assertFalse(text.contains("привет") || text.contains("MIGH"))
    }
}
