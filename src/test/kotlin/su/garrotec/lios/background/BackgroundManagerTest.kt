package su.garrotec.lios.background

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import su.garrotec.lios.Capability
import su.garrotec.lios.Capability.BACKGROUND_NETWORK
import su.garrotec.lios.Capability.BACKGROUND_RUN
import su.garrotec.lios.Capability.BACKGROUND_SYNC
import su.garrotec.lios.Capability.NETWORK_INTERNET

class BackgroundManagerTest {
    private var now = 10_000_000L
    private val cfg = BackgroundConfig(true, true, 15, 30)
    private val granted = setOf(BACKGROUND_RUN, BACKGROUND_SYNC)

    @Test
    fun taskRegisteredTriggeredRunAndStoppedByWatchdog() {
        val bm = BackgroundManager(clock = { now })
        assertEquals(TaskState.REGISTERED, bm.register("a", cfg, granted))
        assertEquals(listOf("a"), bm.dueSync())
        assertEquals(emptyList<String>(), bm.dueSync())
        val task = bm.trigger("a", Trigger.SYNC, "p")
        assertEquals(TaskState.SCHEDULED, task.state)
        // The same pending trigger is coalesced.
        assertSame(task, bm.trigger("a", Trigger.SYNC, "p"))
        assertEquals(listOf(task), bm.tick().start)
        assertEquals(TaskState.RUNNING, task.state)
        now += 30_000
        assertEquals(emptyList<BackgroundTask>(), bm.tick().kill)
        now += 1_000
        assertEquals(listOf(task), bm.tick().kill)
        bm.finish(task, FinishReason.TIMEOUT, "дольше 30 с")
        bm.finish(task, FinishReason.COMPLETED)
        assertEquals(listOf(task), bm.history())
        assertEquals(FinishReason.TIMEOUT, task.reason)
        assertEquals(31_000L, task.runtimeMs)
    }

    @Test
    fun wakePolicyRefusals() {
        val bm = BackgroundManager(clock = { now })
        bm.register("a", cfg, setOf(BACKGROUND_SYNC))
        val denied = bm.trigger("a", Trigger.SYNC)
        assertEquals(FinishReason.DENIED, denied.reason)
        assertEquals("нет разрешения на работу в фоне", denied.detail)
        assertNull(bm.register("b", null, granted))
        assertEquals("фон не объявлен", bm.trigger("b", Trigger.SYNC).detail)
        bm.register("c", cfg.copy(sync = false), granted)
        assertEquals("синхронизация в фоне не разрешена", bm.trigger("c", Trigger.SYNC).detail)
        // Switching background off cancels what the app had queued.
        bm.register("d", cfg, granted)
        val queued = bm.trigger("d", Trigger.SYNC)
        assertNull(bm.register("d", cfg.copy(enabled = false), granted))
        assertEquals(FinishReason.CANCELLED, queued.reason)
        assertEquals(emptyList<BackgroundTask>(), bm.tick().start)

        assertNotNull(WakePolicy.request(cfg, setOf(BACKGROUND_RUN), NETWORK_INTERNET))
        assertNull(WakePolicy.request(cfg, setOf(NETWORK_INTERNET, BACKGROUND_NETWORK), NETWORK_INTERNET))
        assertNotNull(WakePolicy.request(cfg, Capability.entries.toSet(), Capability.CLIPBOARD_READ))
    }

    @Test
    fun dailyQuotaCountsEachRunOnce() {
        val bm = BackgroundManager(clock = { now })
        bm.register("a", cfg.copy(maxRuntimeSec = 300), granted)
        fun run(minutes: Int): BackgroundTask {
            val t = bm.trigger("a", Trigger.SYNC)
            assertEquals(listOf(t), bm.tick().start)
            now += minutes * 60_000L
            return t
        }
        // 4 min, suspended, resumed for 4 more: 8 min counted, not 12.
        val t = run(4)
        bm.suspend(t, "приложение запускается")
        assertEquals(listOf(t), bm.tick().start)
        now += 4 * 60_000L
        bm.finish(t, FinishReason.COMPLETED)
        bm.finish(run(2), FinishReason.COMPLETED)

        val waiting = bm.trigger("a", Trigger.SYNC)
        assertEquals(TaskState.SUSPENDED, waiting.state)
        assertEquals("квота фона на сутки исчерпана", waiting.detail)
        assertEquals(emptyList<BackgroundTask>(), bm.tick().start)
        now += 24 * 60 * 60_000L
        assertEquals(listOf(waiting), bm.tick().start)
    }

    @Test
    fun manifestConfigIsClamped() {
        val c = BackgroundConfig.fromJson(JSONObject("""{"enabled":true,"sync_interval_min":1,"max_runtime_sec":9999}"""))!!
        assertEquals(BackgroundConfig(true, false, 15, 300), c)
        assertNull(BackgroundConfig.fromJson(null))
        assertEquals(30, BackgroundConfig.fromJson(JSONObject("{}"))!!.maxRuntimeSec)
    }
}
