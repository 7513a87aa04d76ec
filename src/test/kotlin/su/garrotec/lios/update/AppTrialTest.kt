package su.garrotec.lios.update

import java.io.File
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import su.garrotec.lios.LappPackage
import su.garrotec.lios.TestLapp

class AppTrialTest {
    private val id = "demo.hello"

    private fun pkg(version: String, security: Int = 1) =
        TestLapp.build(TestLapp.manifest().put("version", version).put("security_version", security))

    @Test
    fun crashDuringTrialRollsBackToPreviousVersion(@TempDir dir: File) {
        val v1 = pkg("1.0")
        val v2 = pkg("2.0")
        val installed = File(dir, "$id.lapp").apply { writeBytes(v1) }
        val trial = AppPackageSlots.prepare(dir, id, LappPackage.read(v2))!!
        assertEquals(AppTrial("1.0", "2.0", 1, 1, trial.startedAt), trial)
        assertEquals(trial, AppTrial.fromJson(trial.toJson()))
        assertEquals(listOf("$id.lapp"), dir.list { _, n -> n.endsWith(".lapp") }!!.toList())
        installed.writeBytes(v2)

        assertEquals(TrialVerdict.ROLLBACK, AppSlots.onCrash(trial))
        assertEquals("1.0", AppPackageSlots.restore(dir, id, TestLapp.fingerprint, 1)!!.manifest.version)
        assertArrayEquals(v1, installed.readBytes())
        assertFalse(File(dir, ".slots/$id.prev").exists())
        assertEquals("Обновление «Привет» 2.0 падало — возвращена 1.0", AppSlots.message(trial, "Привет", TrialVerdict.ROLLBACK))
    }

    @Test
    fun trialVerdictsAndRestoreRefusals(@TempDir dir: File) {
        val trial = AppTrial("1.0", "2.0", 1, 1, System.currentTimeMillis())
        assertEquals(TrialVerdict.KEEP_SECURITY, AppSlots.onCrash(trial.copy(toSecurity = 2)))
        assertEquals(TrialVerdict.EXPIRED, AppSlots.onCrash(trial.copy(startedAt = trial.startedAt - 8 * 86_400_000L)))
        assertNull(AppTrial.fromJson(null))

        File(dir, "$id.lapp").writeBytes(pkg("1.0"))
        AppPackageSlots.prepare(dir, id, LappPackage.read(pkg("2.0")))!!
        assertNull(AppPackageSlots.restore(dir, id, "0".repeat(16), 1))
        assertNull(AppPackageSlots.restore(dir, id, TestLapp.fingerprint, 2))
        // The same version again needs no trial, and the old copy goes.
        assertNull(AppPackageSlots.prepare(dir, id, LappPackage.read(pkg("1.0"))))
        assertFalse(File(dir, ".slots/$id.prev").exists())
    }
}
