package su.garrotec.desktop.lios

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Base64
import java.util.UUID

import javax.swing.SwingUtilities

import org.json.JSONObject

import su.garrotec.lios.AuditKind
import su.garrotec.lios.Capability
import su.garrotec.lios.CapabilityGrant
import su.garrotec.lios.IpcGuard
import su.garrotec.lios.LappManifest
import su.garrotec.lios.LiosUi
import su.garrotec.lios.RequestLimiter
import su.garrotec.lios.SessionLifecycle
import su.garrotec.lios.SessionState
import su.garrotec.lios.SessionType
import su.garrotec.lios.background.BackgroundTask
import su.garrotec.lios.background.FinishReason
import su.garrotec.lios.diagnostics.CrashReport

/**
 * A running app session: its cell, its declared UI and the stats the cell reports.
 */
class DesktopSession internal constructor(
    val app: DesktopApp,
    val slot: Int,
    /** Bundle assets by path. */
    val assets: Map<String, ByteArray>,
) {
    /** A capability request awaiting the user's answer. */
    data class Pending(val id: Int, val capability: Capability, val argument: String)

    internal val grants = ArrayList<CapabilityGrant>()

    internal val requests = RequestLimiter()
    val appId: String = app.manifest.id
    val manifest: LappManifest = app.manifest
    val sessionType: SessionType = app.sessionType
    val publisher: String = app.publisher
    /** A random id unique to this session. */
    val sessionId: String = UUID.randomUUID().toString()

    /** The background task this session was started for, if any. */
    @Volatile var backgroundTask: BackgroundTask? = null

    var chat by mutableStateOf<DesktopChat?>(null); internal set
    internal var netOpen by mutableStateOf(false)
    internal var inviteSent by mutableStateOf(false)

    /** Peer session id; empty when not connected. */
    var peerSid by mutableStateOf(""); internal set

    enum class State { STARTING, RUNNING, CLOSED, CRASHED }

    var state by mutableStateOf(State.STARTING)
    var ui by mutableStateOf<LiosUi?>(null)

    /** Process id reported by the cell when it became ready. */
    var pid by mutableLongStateOf(0)
    /** Memory reported by the cell, bytes. */
    var memoryBytes by mutableLongStateOf(0)

    /** Instructions executed so far. */
    var instructions by mutableLongStateOf(0)

    /** Private data usage, bytes. */
    var dataBytes by mutableLongStateOf(0)

    /** Temp usage, bytes. */
    var tempBytes by mutableLongStateOf(0)

    /** Number of shared entries. */
    var sharedCount by mutableStateOf(0)

    /** Recent CPU share, percent. */
    var cpuPercent by mutableStateOf(0)

    /** Time the cell was throttled, ms. */
    var throttledMs by mutableLongStateOf(0)

    /** Net bytes moved by this app. */
    var netBytes by mutableLongStateOf(0)

    /** Tasks the cell still has pending. */
    var tasks by mutableStateOf(0)

    /** File count reported by the cell. */
    var files by mutableStateOf(0)
    var error by mutableStateOf("")

    internal var generation = 0L

    /** Log lines from the cell, capped at 50. */
    val log = mutableStateListOf<String>()
    internal val kv = LinkedHashMap<String, String>()
    internal val dataIndex = HashMap<String, Long>()
    internal var cell: DesktopCell? = null
    internal var playing = false
    /**
     * By default, work is posted to the Swing event thread.
     */
    internal var dispatch: (Runnable) -> Unit = SwingUtilities::invokeLater
    internal val lifecycle = SessionLifecycle()
    internal var restoredElapsed = -1L
    /** Stats reports received since the cell became ready. */
    private var statsAfterReady = 0

    /** Wall-clock time this session was created, ms. */
    val startedAt = System.currentTimeMillis()

    /**
     * Returns false and changes nothing when the lifecycle rejects the transition. Several
     * lifecycle states map onto each of the four visible states.
     */
    internal fun moveTo(next: SessionState): Boolean {
        if (!lifecycle.moveTo(next)) return false
        val before = state
        state = when (next) {
            SessionState.CREATED, SessionState.STARTING, SessionState.RECOVERING -> State.STARTING
            SessionState.ACTIVE, SessionState.SUSPENDED -> State.RUNNING
            SessionState.CLOSING, SessionState.DESTROYED -> State.CLOSED
            SessionState.CRASHED -> State.CRASHED
        }
        // The runtime is republished only when the visible state actually changes and the session
        // is still registered.
        if (state != before && LiosDesktop.sessions.contains(this)) {
            LiosDesktop.publishRuntime()
        }
        return true
    }

    /** IPC violations seen so far; only the first three are audited. */
    private var reportedViolations = 0

    internal fun onCellMessage(m: JSONObject, size: Int = 0) {
        // Messages that arrive after the session closed are ignored, so a dying cell cannot change
        // stats, UI or storage.
        if (state == State.CLOSED) return
        // the cell sent a line over the size limit
        if (m.optString("t") == "oversize") {
            // Integer division rounds down to whole megabytes. For example, 5,500,000 bytes reads
            // as 5 MB, and anything under 1 MB reads as 0.
            LiosDesktop.killCell(this, "строка ячейки ${size / 1024 / 1024} МБ больше предела")
            return
        }
        // Every message passes the guard before dispatch. A dropped message is audited only while
        // the counter is 0, 1 or 2, so at most three audits are written.
        when (val v = guard.admit(m.optString("t"), size)) {
            IpcGuard.Verdict.Ok -> {}
            is IpcGuard.Verdict.Drop -> { if (reportedViolations++ < 3) LiosDesktop.audit(AuditKind.IPC_VIOLATION, appId, v.reason); return }
            is IpcGuard.Verdict.Kill -> { LiosDesktop.killCell(this, v.reason); return }
        }
        when (m.optString("t")) {
            "ready" -> {
                pid = m.optLong("pid")
                moveTo(SessionState.ACTIVE)
                // A value of -1 means there was no restore. It is reset after delivery so
                // "restored" is sent on the first ready only.
                if (restoredElapsed >= 0) { deliver("lifecycle", "restored", restoredElapsed.toString()); restoredElapsed = -1 }
                backgroundTask?.let {
                    LiosDesktop.background.ready(it)
                    deliver("background", it.trigger.id, it.payload)
                }
                // Background completion counts stats reports from this ready, so earlier reports
                // cannot finish the task early.
                statsAfterReady = 0
                // A deferred invite is sent once the cell can receive events.
                if (pendingTogether) { pendingTogether = false; LiosDesktop.invitePeer(this) }
            }
            // the cell's serialized state, kept as a checkpoint
            "state" -> runCatching { Base64.getDecoder().decode(m.optString("bytes")) }.getOrNull()?.let { LiosDesktop.checkpoint(this, it) }
            "ui" -> LiosUi.parse(m.optString("json"))?.let { ui = it }
            "request" -> LiosDesktop.onRequest(this, m.optInt("id"), m.optString("cap"), m.optString("arg"))
            "net_post" -> DesktopChatNet.post(this, m.optString("data"))
            "net_send" -> DesktopChatNet.data(this, m.optString("data"))
            "stored" -> LiosDesktop.stored(this, m.optString("key"), m.optString("value"))
            "fs_write" -> runCatching { Base64.getDecoder().decode(m.optString("bytes")) }.getOrNull()?.let { LiosDesktop.dataWrite(this, m.optString("path"), it) }
            "fs_delete" -> LiosDesktop.dataDelete(this, m.optString("path"))
            "log" -> note(m.optString("text"))
            "error" -> fail(m.optString("text"))
            "stats" -> {
                // optLong and optInt return 0 for missing keys, so a report without a field resets
                // that stat to 0.
                memoryBytes = m.optLong("memory"); instructions = m.optLong("instructions")
                dataBytes = m.optLong("data"); tempBytes = m.optLong("temp"); sharedCount = m.optInt("shared")
                cpuPercent = m.optInt("cpu"); throttledMs = m.optLong("throttled"); netBytes = m.optLong("net")
                tasks = m.optInt("tasks"); files = m.optInt("files")
                // a background task completes once a second report after ready shows no pending tasks
                statsAfterReady++
                if (backgroundTask != null && statsAfterReady >= 2 && tasks == 0) {
                    LiosDesktop.backgroundDone(this, FinishReason.COMPLETED)
                }
            }
        }
    }

    fun click(buttonId: String, value: String) = deliver("click", buttonId, value)

    internal fun deliver(kind: String, id: String, value: String) {
        // This does nothing while no cell is attached.
        cell?.send(JSONObject().put("t", "event").put("kind", kind).put("id", id).put("value", value))
    }

    internal fun deny(cap: String, reason: String) = deliver("denied", cap, reason)

    internal fun note(text: String) {
        log += text
        // The oldest lines are dropped first, keeping the newest 50.
        while (log.size > 50) log.removeAt(0)
    }

    internal fun fail(text: String) {
        // a closed or already crashed session keeps its state
        if (state == State.CLOSED) return
        if (state == State.CRASHED) return
        error = text
        // If the lifecycle refuses the move to CRASHED, the visible state is still forced to
        // CRASHED so the failure always shows.
        if (!moveTo(SessionState.CRASHED)) state = State.CRASHED
        stopSound()
        LiosDesktop.audit(AuditKind.CRASH, appId, text)
        LiosDesktop.recordCrash(CrashReport.ofText(text, appId, "cell", "cell failure"))
        // A failing crash hook is contained so the background task is still finished below.
        runCatching { LiosDesktop.onCellCrashed(appId) }
        if (backgroundTask != null) LiosDesktop.backgroundDone(this, FinishReason.CRASHED, text)
    }

    internal fun stopSound() {
        // The host sound is stopped only if this session started it.
        if (playing) LiosDesktop.host.sound.stop()
        playing = false
    }
    internal var netSid = ""
    internal var netCounter = 0L

    // chat-net traffic rates
    internal val netOut = RequestLimiter(limit = 30, windowMs = 1_000L)
    internal val netIn = RequestLimiter(limit = 40, windowMs = 1_000L)

    internal var pendingTogether by mutableStateOf(false)

    // per-session IPC guard
    internal val guard = IpcGuard()

    /** A capability request awaiting the user's answer. */
    var pending by mutableStateOf<Pending?>(null)
    class SaveRequest(val name: String, val bytes: ByteArray)
    /** A pending file pick request. */
    var fileRequest by mutableStateOf<String?>(null)
    var saveRequest by mutableStateOf<SaveRequest?>(null)

    /** A brief notification from the cell. */
    var toast by mutableStateOf("")
}
