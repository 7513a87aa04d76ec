/*
 * Drives LiosDesktop through installs, launches, permissions, checkpoints, background runs, chat
 * links, uninstalls, diagnostics and repair. Packages are built by TestLapp and apps run in real
 * cell processes. Each test gets a fresh temporary root for LiosDesktop and DeskDevices, and a
 * host whose clipboard reads a fixed text and records writes into clip. Calls that touch sessions
 * run on the Swing event thread through edt, and asynchronous effects are awaited with until,
 * which polls on that thread for up to 60 s. The companion keeps the roots and host found at class
 * load and restores them after all tests.
 */
package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Base64
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import su.garrotec.desktop.DeskDevices
import su.garrotec.lios.AuditKind
import su.garrotec.lios.Capability
import su.garrotec.lios.GrantScope
import su.garrotec.lios.LappException
import su.garrotec.lios.NetEnvelope
import su.garrotec.lios.SessionType
import su.garrotec.lios.TestLapp
import su.garrotec.lios.background.FinishReason
import su.garrotec.lios.background.Trigger
import su.garrotec.lios.diagnostics.CheckStatus
import su.garrotec.lios.diagnostics.DiagnosticReport
import su.garrotec.lios.diagnostics.RuntimeSnapshot
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.hostadapter.HostClipboard
import su.garrotec.lios.recovery.RepairAction
import su.garrotec.lios.recovery.RepairPlan
import su.garrotec.lios.store.Revocation

/** The LiOS jobs through [LiosDesktop] as the program calls them, with real cells. */
class LiosDesktopTest {
    private lateinit var dir: File
    /**
     * Read through on each use, because setUp replaces the root for every test.
     */
    private val root get() = LiosDesktop.root

    @BeforeEach fun setUp() {
        // Any sessions left over are closed before the root is changed under them.
        edt { LiosDesktop.closeAll() }
        dir = Files.createTempDirectory("lios").toFile()
        LiosDesktop.root = File(dir, "lios")
        DeskDevices.root = File(dir, "devices")
        // The lazy host is built on first read from whatever host LiosDesktop holds then, which is
        // still the original one.
        LiosDesktop.host = host
        // clip lives in the companion, so it is emptied for each test.
        clip.clear()
    }

    @AfterEach fun tearDown() {
        edt { LiosDesktop.closeAll() }
        dir.deleteRecursively()
    }

    @Test fun installsAPackageWithItsGrantsAndRefusesRevokedConflictingAndRolledBack() {
        val file = File(dir, "one.lapp").apply { writeBytes(lapp("demo.one", listOf("clipboard.write"))) }
        val (found, bytes) = LiosDesktop.fromFile(file)
        // A file that is not yet installed reports installed as false and the test signing
        // fingerprint as its publisher.
        assertEquals(TestLapp.fingerprint to false, found.publisher to found.installed)
        val asked = setOf(Capability.CLIPBOARD_WRITE, Capability.NETWORK_INTERNET)
        // The call asks for clipboard write and internet, but only clipboard.write ends up
        // granted, since the manifest declares only that.
        LiosDesktop.install(bytes, false, asked, SessionType.SESSION)
        assertEquals(setOf(Capability.CLIPBOARD_WRITE), app("demo.one").granted)
        assertTrue(File(root, "packages/demo.one.lapp").isFile)
        assertTrue(audit(AuditKind.INSTALL, "demo.one").single().endsWith("сразу: clipboard.write"))

        val big = File(dir, "big.lapp")
        // One byte over 8 MiB (8,388,609 bytes) makes fromFile throw.
        RandomAccessFile(big, "rw").use { it.setLength(8L * 1024 * 1024 + 1) }
        assertThrows<LappException> { LiosDesktop.fromFile(big) }

        // Security version 3, then 2: the lower one is refused as a rollback and audited as a
        // rejection.
        install(lapp("demo.sec", sec = 3))
        assertThrows<LappException> { install(lapp("demo.sec", sec = 2)) }
        assertTrue(audit(AuditKind.PACKAGE_REJECTED, "demo.sec").single().startsWith("откат"))

        val reg = JSONObject(File(root, "registry.json").readText())
        // The registry's stored publisher is changed, so reinstalling the same id with the real
        // signer counts as a publisher conflict.
        reg.getJSONObject("demo.one").put("publisher", "00000000000000ff")
        File(root, "registry.json").writeText(reg.toString())
        assertThrows<LappException> { install(lapp("demo.one", listOf("clipboard.write"))) }
        assertEquals(1, audit(AuditKind.PUBLISHER_CONFLICT, "demo.one").size)

        val revocation = Revocation("demo.rev", TestLapp.fingerprint, "", "вредит")
        File(root, "store-revoked.json").writeText(Revocation.encode(listOf(revocation)))
        // Clears the cached revocation list so the file just written is read; the finally block
        // clears it again, so later tests do not see this revocation.
        resetRevocations()
        try {
            val revoked = lapp("demo.rev")
            val e = assertThrows<LappException> { install(revoked) }
            val (candidate, _) = LiosDesktop.fromFile(File(dir, "rev.lapp").apply { writeBytes(revoked) })
            // launchBlock returns the same text that the install failure carried.
            assertEquals(e.message, LiosDesktop.launchBlock(candidate))
            assertTrue(e.message!!.startsWith("Garrotec отозвала «Привет»"))
        } finally {
            resetRevocations()
        }
    }

    @Test fun listsInstalledAppsWithPublisherSessionAndGrants() {
        assertEquals(emptyList<DesktopApp>(), LiosDesktop.apps())
        install(lapp("demo.one"), setOf(Capability.CLIPBOARD_READ), SessionType.EPHEMERAL)
        // The listing reports the publisher, session type and grants the app was installed with.
        val listed = loadInstalledApps().single()
        assertEquals(listOf("demo.one", TestLapp.fingerprint), listOf(listed.manifest.id, listed.publisher))
        assertEquals(SessionType.EPHEMERAL to setOf(Capability.CLIPBOARD_READ), listed.sessionType to listed.granted)
    }

    @Test fun launchesAnAppInACellShowsItsUiAndDeliversEvents() {
        install(lapp("demo.one"))
        // Installing 1.1 over 1.0 starts an update trial, which trialOf exposes until it is
        // confirmed.
        install(lapp("demo.one", version = "1.1"))
        assertNotNull(LiosDesktop.trialOf("demo.one"))
        val s = edt { LiosDesktop.launch(app("demo.one"))!! }
        // Waits until the cell runs and has sent its first UI.
        until { s.state == DesktopSession.State.RUNNING && s.ui != null }
        assertTrue(s.pid > 0)
        assertEquals("hello", s.log.first())
        edt { s.click("b", "1") }
        until { "click" in s.log }
        // The trial timer's task confirms the update while the session runs.
        TrialConfirmTask(s, "demo.one").run()
        // Running the task directly, rather than waiting for the timer, clears the trial and marks
        // the install audit as confirmed by use.
        until { LiosDesktop.trialOf("demo.one") == null }
        assertTrue(audit(AuditKind.INSTALL, "demo.one").first().endsWith("подтверждено работой"))

        listOf("demo.b", "demo.c", "demo.d").forEach { install(lapp(it)) }
        edt {
            // A second launch of a running app returns its session. With demo.one, demo.b and
            // demo.c open, the launch of demo.d returns null.
            assertSame(s, LiosDesktop.launch(app("demo.one")))
            assertNotNull(LiosDesktop.launch(app("demo.b")))
            assertNotNull(LiosDesktop.launch(app("demo.c")))
            assertNull(LiosDesktop.launch(app("demo.d")))
            LiosDesktop.close(s)
        }
        assertEquals(DesktopSession.State.CLOSED, s.state)
        // The cell process must exit after close; a pid with no handle also counts as exited.
        until { ProcessHandle.of(s.pid).map { !it.isAlive }.orElse(true) }
    }

    @Test fun aCrashDuringAnUpdateTrialRollsTheAppBack() {
        install(lapp("demo.one"))
        install(lapp("demo.one", version = "1.1"))
        val s = edt { LiosDesktop.launch(app("demo.one"))!! }
        // fail on the trial session stands for a crash: the app returns to 1.0, the trial is
        // cleared, and the notice and the RECOVERED audit are set.
        edt { s.fail("boom") }
        assertEquals("1.0", app("demo.one").manifest.version)
        assertNull(LiosDesktop.trialOf("demo.one"))
        assertEquals("Обновление «Привет» 1.1 падало — возвращена 1.0",
            LiosDesktop.updateNotice)
        assertEquals("обновление 1.1 упало — возвращена 1.0",
            audit(AuditKind.RECOVERED, "demo.one").single())
        // updateNotice is shared state, so it is reset for later tests.
        LiosDesktop.updateNotice = ""
    }

    @Test fun storesAppDataByItsSessionType() {
        val types = mapOf("demo.p" to SessionType.PERSISTENT, "demo.s" to SessionType.SESSION,
            "demo.e" to SessionType.EPHEMERAL)
        val sessions = types.map { (id, type) ->
            install(lapp(id), session = type)
            edt { LiosDesktop.launch(app(id))!! }
        }
        until { sessions.all { it.state == DesktopSession.State.RUNNING } }
        // The app's "a" event stores k=v, writes data/n.txt and asks for clipboard.read.
        edt { sessions.forEach { it.deliver("a", "", "") } }
        // A pending request shows the event has been handled up to its clipboard request.
        until { sessions.all { it.pending != null } }
        until { File(root, "data/demo.p/kv.bin").isFile && File(root, "data/demo.p/files").list()?.size == 1 }
        edt { LiosDesktop.closeAll() }
        // After closeAll, persistent and session data both keep k=v, while ephemeral data is gone
        // and reports size 0.
        assertEquals(mapOf("k" to "v"), LiosDesktop.storedData("demo.p"))
        assertEquals(mapOf("k" to "v"), LiosDesktop.storedData("demo.s"))
        assertEquals(emptyMap<String, String>(), LiosDesktop.storedData("demo.e"))
        assertTrue(LiosDesktop.dataSize("demo.s") > 0)
        assertEquals(0L, LiosDesktop.dataSize("demo.e"))
        // A relaunch of the persistent app loads both its key-value store and its file index.
        val again = edt { LiosDesktop.launch(app("demo.p"))!! }
        assertEquals(mapOf("k" to "v"), again.kv)
        assertEquals(setOf("n.txt"), again.dataIndex.keys)
    }

    @Test fun asksForAPermissionAndActsOnTheAnswer() {
        install(lapp("demo.one", listOf("clipboard.write", "network.internet")))
        val s = running("demo.one")
        // An internet request over plain http is blocked and audited without asking the user.
        edt { s.onCellMessage(request("network.internet", "http://api.example.test/")) }
        assertEquals(listOf("только https"), audit(AuditKind.NETWORK_BLOCKED, "demo.one"))
        edt { s.onCellMessage(request("clipboard.write", "abc")) }
        // clipboard.write is not granted yet, so the request is held as pending with its id,
        // capability and argument.
        assertEquals(DesktopSession.Pending(1, Capability.CLIPBOARD_WRITE, "abc"), s.pending)
        // Allowing with ALWAYS writes through the host clipboard, records the grant and its audit,
        // and answers the cell, which logs "cap".
        edt { LiosDesktop.answer(s, true, GrantScope.ALWAYS) }
        assertEquals(listOf("abc"), clip)
        assertEquals(setOf(Capability.CLIPBOARD_WRITE), app("demo.one").granted)
        assertEquals("clipboard.write: всегда", audit(AuditKind.GRANT, "demo.one").single())
        until { "cap" in s.log }

        edt {
            // After the grant is withdrawn, a new request is pending again. Refusing it leaves the
            // clipboard untouched, audits user_denied, and the app logs "denied".
            LiosDesktop.setGranted("demo.one", Capability.CLIPBOARD_WRITE, false)
            s.onCellMessage(request("clipboard.write", "def"))
            LiosDesktop.answer(s, false)
        }
        assertEquals(listOf("abc"), clip)
        assertEquals("clipboard.write: user_denied", audit(AuditKind.DENY, "demo.one").single())
        until { "denied" in s.log }
    }

    @Test fun checkpointsAndRecoversAnInterruptedApp() {
        install(lapp("demo.one"))
        val app = app("demo.one")
        val s = running("demo.one")
        edt {
            s.onCellMessage(JSONObject().put("t", "state").put("bytes", b64("s1".toByteArray())))
            // The second state has 65537 bytes, one over 64 KiB, and the checkpoint below still
            // holds "s1", so that state does not replace it.
            s.onCellMessage(JSONObject().put("t", "state").put("bytes", b64(ByteArray(65537))))
        }
        until { File(root, "sessions/demo.one.bin").isFile }
        val registry = JSONObject(File(root, "registry.json").readText())
        // The registry entry reads generation 1 after these two messages.
        assertEquals(1, registry.getJSONObject("demo.one").getInt("generation"))
        edt { s.fail("x") }
        // The failure leaves the app listed as interrupted, together with its checkpoint.
        val (listed, cp) = edt { LiosDesktop.interrupted() }.single()
        assertEquals(app, listed)
        assertEquals("s1", String(cp.stateBytes))

        // recover starts a new session from the checkpoint, the new session logs "lifecycle", and
        // the old session ends closed.
        val r = edt { LiosDesktop.recover(app)!! }
        until { r.state == DesktopSession.State.RUNNING && "lifecycle" in r.log }
        assertEquals(DesktopSession.State.CLOSED, s.state)
        edt { r.fail("y") }
        // discard closes the recovered session and drops the checkpoint, so the interrupted list
        // empties.
        edt { LiosDesktop.discard("demo.one") }
        assertEquals(DesktopSession.State.CLOSED, r.state)
        until { LiosDesktop.interrupted().isEmpty() }
    }

    @Test fun detachesAndReattachesAnAppWindow() {
        install(lapp("demo.one"))
        val s = edt { LiosDesktop.launch(app("demo.one"))!! }
        edt {
            // Detaching twice keeps one entry, attach removes it, and closing a detached session
            // removes it as well.
            DetachedWindows.detach(s); DetachedWindows.detach(s)
            assertEquals(listOf(s), DetachedWindows.sessions.toList())
            DetachedWindows.attach(s)
            assertTrue(DetachedWindows.sessions.isEmpty())
            DetachedWindows.detach(s)
            LiosDesktop.close(s)
            assertTrue(DetachedWindows.sessions.isEmpty())
        }
    }

    @Test fun theBackgroundLoopRunsAnAppsSyncTask() {
        // A trigger for an app that is not installed finishes as DENIED and is still audited.
        val denied = edt { LiosDesktop.triggerBackground("demo.none", Trigger.SYNC) }
        assertEquals(FinishReason.DENIED, denied.reason)
        assertEquals(1, audit(AuditKind.BACKGROUND, "demo.none").size)

        val bg = listOf(Capability.BACKGROUND_RUN, Capability.BACKGROUND_SYNC)
        val config = JSONObject().put("enabled", true).put("sync", true)
        // The app both declares and is granted the two background capabilities, and its manifest
        // enables background sync.
        install(lapp("demo.bg", bg.map { it.id }) { it.put("background", config) }, bg.toSet())
        // The loop runs on its own; the test waits for a COMPLETED entry for the app, then checks
        // that no session of that app is left open.
        LiosDesktop.startBackgroundLoop()
        try {
            until {
                LiosDesktop.background.history().any { it.appId == "demo.bg" && it.reason == FinishReason.COMPLETED }
            }
            assertTrue(LiosDesktop.sessions.none { it.appId == "demo.bg" && it.state != DesktopSession.State.CLOSED })
        } finally {
            // Removes the app even when an assertion failed.
            edt { LiosDesktop.uninstall("demo.bg") }
        }
    }

    @Test fun aChatAppTalksOverALinkChatAndOpensFromAnInvite() {
        install(lapp("demo.chat", listOf("network.session")))
        val wires = ArrayList<NetEnvelope>()
        val acks = ArrayList<String>()
        // send always succeeds, and net decodes every outgoing envelope into wires.
        val chat = DesktopChat("pk1", "Alice", send = { true },
            net = { w, _ -> wires += NetEnvelope.decode(w)!!; true })
        val s = edt { LiosDesktop.launch(app("demo.chat"), chat = chat)!! }
        val peer1 = NetEnvelope.newSid()
        until { s.state == DesktopSession.State.RUNNING }
        // Inviting needs network.session, so a request pends; once it is allowed, a "hello"
        // envelope goes out.
        edt { LiosDesktop.invitePeer(s) }
        assertEquals(Capability.NETWORK_SESSION, s.pending?.capability)
        edt { LiosDesktop.answer(s, true, GrantScope.ALWAYS) }
        assertEquals("hello", wires.single().kind)
        // A "hello" from the peer records its sid as the session's peer and is answered with
        // "here"; the app then logs "net".
        edt { DesktopChatNet.onEnvelope("pk1", NetEnvelope("demo.chat", peer1, 1, "hello", "").encode()) }
        assertEquals(peer1, s.peerSid)
        assertEquals("here", wires.last().kind)
        until { "net" in s.log }

        edt { LiosDesktop.close(s) }
        assertEquals("bye", wires.last().kind)
        // chatPort and relayAck are global hooks, set only for this block and cleared in finally.
        DesktopChatNet.chatPort = { if (it == "pk1") chat else null }
        DesktopChatNet.relayAck = { acks += it }
        try {
            val post = NetEnvelope("demo.chat", NetEnvelope.newSid(), 1, "post", "note").encode()
            // A post arriving with no session open becomes an invite with a post count. Accepting
            // it opens a session with its network open, removes the invite and acknowledges relay
            // id r1.
            edt { DesktopChatNet.onEnvelope("pk1", post, "r1") }
            val invite = DesktopChatNet.invitesFor("pk1").single()
            assertEquals(1, invite.posts)
            val opened = edt { DesktopChatNet.accept(invite)!! }
            until { acks == listOf("r1") }
            assertTrue(opened.netOpen && DesktopChatNet.invitesFor("pk1").isEmpty())
        } finally {
            DesktopChatNet.chatPort = null
            DesktopChatNet.relayAck = null
        }
    }

    @Test fun uninstallsAnAppWithItsData() {
        install(lapp("demo.one"))
        val s = edt { LiosDesktop.launch(app("demo.one"))!! }
        edt { s.onCellMessage(JSONObject().put("t", "stored").put("key", "k").put("value", "v")) }
        until { File(root, "data/demo.one/kv.bin").isFile }
        // Uninstall closes the running session and removes the entry and the package at once; the
        // data folder is awaited because it goes later.
        edt { LiosDesktop.uninstall("demo.one") }
        assertEquals(DesktopSession.State.CLOSED, s.state)
        assertTrue(LiosDesktop.apps().isEmpty())
        assertTrue(!File(root, "packages/demo.one.lapp").exists())
        until { !File(root, "data/demo.one").exists() }
        assertEquals("вместе с данными", audit(AuditKind.UNINSTALL, "demo.one").single())
    }

    @Test fun retiringOldPackagesKeepsAppsThatAreNotRetired() {
        install(lapp("demo.one"))
        LiosDesktop.retireOld()
        assertTrue(app("demo.one").installed)
    }

    @Test fun publishesTheRuntimeSnapshot() {
        fun snapshot(): RuntimeSnapshot? =
            RuntimeSnapshot.fromJson(File(root, "runtime.json").takeIf { it.isFile }?.readText())
        edt { LiosDesktop.publishRuntime() }
        until { snapshot() != null }
        // With no sessions, the snapshot has the test JVM's pid and zero cells; after a launch it
        // lists one cell for the app with a positive pid.
        assertEquals(ProcessHandle.current().pid() to 0, snapshot()!!.pid to snapshot()!!.cells.size)
        install(lapp("demo.one"))
        running("demo.one")
        until { snapshot()?.cells?.singleOrNull()?.let { it.appId == "demo.one" && it.pid > 0 } == true }
    }

    @Test fun safeModeLetsOnlyBuiltInAppsStart() {
        install(lapp("demo.one"))
        // Safe mode is audited with an empty app id. launchBlock then explains the refusal, launch
        // returns null and the doctor shows WARN for Safe mode.
        LiosDesktop.setSafeMode(true, "t")
        assertEquals("включён: t", audit(AuditKind.SAFE_MODE, "").single())
        assertTrue(LiosDesktop.launchBlock(app("demo.one"))!!.startsWith("Безопасный режим"))
        assertNull(edt { LiosDesktop.launch(app("demo.one")) })
        val doctor = runBlocking { loadDoctorState() }!!.first
        assertEquals(CheckStatus.WARN, doctor.results.single { it.name == "Safe mode" }.status)
        LiosDesktop.setSafeMode(false)
        assertNull(LiosDesktop.launchBlock(app("demo.one")))
    }

    @Test fun theDoctorFindsABrokenPackageAndTheRepairPlanQuarantinesIt() {
        install(lapp("demo.one"))
        val s = edt { LiosDesktop.launch(app("demo.one"))!! }
        // With a valid package installed, every doctor check passes.
        assertTrue(runBlocking { loadDoctorState() }!!.first.results.all { it.status == CheckStatus.PASS })
        File(root, "packages/demo.one.lapp").writeBytes("broken".toByteArray())
        // Overwriting the package file makes the signature check fail.
        assertEquals(CheckStatus.FAIL, LiosDesktop.doctor().results.single { it.name == "App signatures" }.status)

        val plan = mutableStateOf<RepairPlan?>(null)
        runBlocking { refreshRepairPlan(plan) }
        assertTrue(plan.value!!.actions.single() is RepairAction.QuarantinePackage)
        val results = mutableStateOf(emptyList<String>())
        val refresh = mutableStateOf(0)
        // Runs on the Swing thread, as the screen would, blocking until the repair finishes.
        SwingUtilities.invokeAndWait { runBlocking { repairAndRefresh(plan.value!!, results, plan, refresh) } }
        assertTrue(results.value.single().startsWith("✓"))
        // After the repair, the plan is cleared and refresh goes up by one; the session is closed,
        // the package sits in quarantine and one REPAIRED audit is logged.
        assertEquals(null to 1, plan.value to refresh.value)
        assertEquals(DesktopSession.State.CLOSED, s.state)
        assertTrue(File(root, "quarantine/packages/demo.one.lapp").isFile)
        assertEquals("шагов 1, удачно 1", audit(AuditKind.REPAIRED, "").single())
    }

    @Test fun exportsTheDiagnosticReport() {
        install(lapp("demo.one"))
        val file = File(dir, "report.json")
        var status = ""
        runBlocking { exportReportWithMessage(file) { status = it } }
        assertEquals(DiagnosticReport.FORMAT, JSONObject(file.readText()).getString("report"))
        assertTrue(status.startsWith("Отчёт сохранён: report.json — "))
        // A path inside a missing directory gives the failure text rather than an exception.
        runBlocking { exportReportWithMessage(File(dir, "no/such/dir/r.json")) { status = it } }
        assertTrue(status.startsWith("Отчёт не сохранился: "))
    }

    private fun install(
        bytes: ByteArray,
        granted: Set<Capability> = emptySet(),
        session: SessionType = SessionType.PERSISTENT,
    ) =
        LiosDesktop.install(bytes, false, granted, session)

    /**
     * single throws unless exactly one installed app has the id.
     */
    private fun app(id: String) = LiosDesktop.apps().single { it.manifest.id == id }

    private fun running(id: String): DesktopSession {
        val s = edt { LiosDesktop.launch(app(id))!! }
        until { s.state == DesktopSession.State.RUNNING }
        return s
    }

    /**
     * Details of the audit events of one kind for one app, in the order auditEvents returns them.
     */
    private fun audit(kind: AuditKind, id: String) =
        LiosDesktop.auditEvents().filter { it.kind == kind && it.appId == id }.map { it.detail }

    /**
     * The request id is 1, which is what the Pending values in the tests expect.
     */
    private fun request(cap: String, arg: String) =
        JSONObject().put("t", "request").put("id", 1).put("cap", cap).put("arg", arg)

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    companion object {
        val clip = ArrayList<String>()
        // Captured at class load, before the first setUp replaces them.
        private val before = Triple(LiosDesktop.root, DeskDevices.root, LiosDesktop.host)

        /** Later test classes in this JVM find the roots and the host as they were. */
        @JvmStatic @AfterAll fun restore() {
            LiosDesktop.root = before.first
            DeskDevices.root = before.second
            LiosDesktop.host = before.third
        }

        /** The system host with a recording clipboard. */
        val host: HostAdapter by lazy {
            val real = LiosDesktop.host
            object : HostAdapter by real {
                override val clipboard: HostClipboard = object : HostClipboard by real.clipboard {
                    override fun read(): String = "from-clipboard"
                    // ArrayList.add returns true, so every write reports success.
                    override fun write(text: String): Boolean = clip.add(text)
                }
            }
        }

        // Builds a signed package whose manifest overrides the id, permissions, security version
        // and version; change can add further fields, such as background.
        fun lapp(
            id: String,
            permissions: List<String> = listOf("clipboard.read"),
            sec: Int = 1,
            version: String = "1.0",
            change: (JSONObject) -> Unit = {},
        ): ByteArray = TestLapp.build(
            TestLapp.manifest().put("id", id).put("permissions", JSONArray(permissions))
                .put("security_version", sec).put("version", version).also(change),
        )

        /** DesktopStore reads its revocation list once; the test makes it read the current root again. */
        fun resetRevocations() {
            // The field is static, so it is set with a null receiver.
            DesktopStore::class.java.getDeclaredField("revokedCache").apply { isAccessible = true }.set(null, null)
        }

        fun <T> edt(block: () -> T): T {
            var result: Result<T>? = null
            // runCatching catches on the event thread and getOrThrow rethrows on the caller, so a
            // failed assertion inside edt fails the test.
            SwingUtilities.invokeAndWait { result = runCatching(block) }
            // The result is set by the time invokeAndWait returns.
            return result!!.getOrThrow()
        }

        /** Polls [done] on the EDT for up to 60 s. */
        fun until(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 60_000
            // Checks on the event thread with 50 ms pauses, and throws "timed out" after 60 s.
            while (!edt(done)) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(50)
            }
        }
    }
}
