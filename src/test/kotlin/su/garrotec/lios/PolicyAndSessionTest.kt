package su.garrotec.lios

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PolicyAndSessionTest {
    private fun request(cap: String, chat: Boolean = false, available: (Capability) -> Boolean = { true }) =
        PolicyRequest(
            appId = "demo.app", publisher = "pub", sessionId = "s1",
            manifestPermissions = listOf(Capability.CLIPBOARD_READ, Capability.CHAT_SEND, Capability.NETWORK_NONE),
            capability = cap, chatBound = chat, available,
        )

    @Test
    fun policyDecidesByDeclarationDeviceChatAndGrants() {
        val read = Capability.CLIPBOARD_READ
        val session = CapabilityGrant(read, "demo.app", "pub", GrantScope.SESSION, "s1")
        assertEquals(Decision.Ask, PolicyEngine.decide(request("clipboard.read"), emptyList()))
        assertEquals(Decision.Allow(session), PolicyEngine.decide(request("clipboard.read"), listOf(session)))
        // A grant of another session or another publisher does not count.
        val stale = listOf(session.copy(sessionId = "s0"), CapabilityGrant(read, "demo.app", "other", GrantScope.ALWAYS))
        assertEquals(Decision.Ask, PolicyEngine.decide(request("clipboard.read"), stale))
        val always = CapabilityGrant(read, "demo.app", "pub", GrantScope.ALWAYS)
        assertEquals(Decision.Allow(always), PolicyEngine.decide(request("clipboard.read"), listOf(always)))
        assertEquals(Decision.Deny(DenyReason.NOT_DECLARED), PolicyEngine.decide(request("clipboard.write"), listOf(always)))
        assertEquals(Decision.Deny(DenyReason.UNKNOWN), PolicyEngine.decide(request("foo.bar"), emptyList()))
        assertEquals(Decision.Deny(DenyReason.UNAVAILABLE), PolicyEngine.decide(request("clipboard.read") { false }, listOf(always)))
        assertEquals(Decision.Deny(DenyReason.NOT_IN_CHAT), PolicyEngine.decide(request("chat.send"), emptyList()))
        assertEquals(Decision.Ask, PolicyEngine.decide(request("chat.send", chat = true), emptyList()))
        val none = PolicyEngine.decide(request("network.none"), emptyList()) as Decision.Allow
        assertEquals(GrantScope.ONCE, none.grant.scope)
    }

    @Test
    fun sessionLifecycleAllowsOnlyItsMoves() {
        val life = SessionLifecycle()
        val moves = listOf(SessionState.STARTING, SessionState.ACTIVE, SessionState.CLOSING, SessionState.DESTROYED)
        assertEquals(listOf(true, true, true, true), moves.map { life.moveTo(it) })
        assertEquals(false, life.moveTo(SessionState.ACTIVE))
        assertEquals(SessionState.DESTROYED, life.state)
        val crashed = SessionLifecycle().apply { moveTo(SessionState.RECOVERING); moveTo(SessionState.CRASHED) }
        assertEquals(false, crashed.moveTo(SessionState.ACTIVE))
        assertEquals(true, crashed.moveTo(SessionState.CLOSING))
    }

    @Test
    fun checkpointsRoundTripAndTheGuardRefusesForeignOldOrChangedOnes() {
        val cp = SessionCheckpoint("s1", "demo.app", "pub", 3, 1000, "", "", "abc".toByteArray())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", cp.stateDigestHex)
        val back = SessionCheckpoint.fromJson(cp.toJson())!!
        assertEquals(cp.toJson(), back.toJson())
        assertNull(SessionCheckpoint.fromJson("{}"))
        assertNull(CheckpointGuard.reject(back, "demo.app", "pub", 3))
        assertNotNull(CheckpointGuard.reject(back, "other.app", "pub", 3))
        assertNotNull(CheckpointGuard.reject(back, "demo.app", "other", 3))
        assertEquals("снимок устарел: поколение 3 < 4", CheckpointGuard.reject(back, "demo.app", "pub", 4))
        val tampered = SessionCheckpoint.fromJson(cp.toJson().replace("YWJj", "YWJk"))!!
        assertEquals("снимок повреждён: сумма не сходится", CheckpointGuard.reject(tampered, "demo.app", "pub", 3))
        val big = SessionCheckpoint("s1", "demo.app", "pub", 3, 1000, "", "", ByteArray(65_537))
        assertNotNull(CheckpointGuard.reject(big, "demo.app", "pub", 3))
    }

    @Test
    fun auditLogKeepsNewestFirstThroughJson() {
        val log = AuditLog()
        log.record(AuditKind.INSTALL, "a.app", "издатель x")
        log.record(AuditKind.GRANT, "a.app", "clipboard.read: всегда")
        log.record(AuditKind.CELL_KILLED, "a.app", "строка")
        val copy = AuditLog().apply { load(log.toJson()) }
        assertEquals(log.events(), copy.events())
        assertEquals(listOf(AuditKind.CELL_KILLED, AuditKind.GRANT, AuditKind.INSTALL), copy.events().map { it.kind })
        assertEquals("cell_killed", org.json.JSONArray(log.toJson()).getJSONObject(0).getString("kind"))
        // Bad entries are skipped; the log keeps at most 1000 events.
        copy.load("""[{"at":1,"kind":"nonsense","app":"","detail":""},{"at":2,"kind":"deny","app":"b","detail":"d"},7]""")
        assertEquals(listOf(AuditEvent(2, AuditKind.DENY, "b", "d")), copy.events())
        repeat(1001) { log.record(AuditKind.DENY, "a.app", "$it") }
        assertEquals(1000, log.events().size)
        assertEquals("1000", log.events().first().detail)
    }
}
