package su.garrotec.lios

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import su.garrotec.lios.live.LiveSession

class LiveSessionTest {
    private val sent = mutableListOf<String>()

    /** Carries packets both ways until both outboxes are empty. */
    private fun pump(a: LiveSession, b: LiveSession) {
        repeat(50) {
            val ab = a.takeOutbox(100)
            val ba = b.takeOutbox(100)
            if (ab.isEmpty() && ba.isEmpty()) return
            ab.forEach { assertTrue(b.onPacket(it)) }
            ba.forEach { assertTrue(a.onPacket(it)) }
            sent += ab + ba
        }
        error("the peers never went quiet")
    }

    private fun joined(): Pair<LiveSession, LiveSession> {
        val a = LiveSession().apply { onJoin("B") }
        val b = LiveSession().apply { onJoin("A") }
        pump(a, b)
        a.takeChanges(); b.takeChanges()
        return a to b
    }

    private fun LiveSession.isHost() = JSONObject(roomJson()).getBoolean("host")

    @Test
    fun boardAndTextReachThePeer() {
        val (a, b) = joined()
        val id = a.boardAdd("x")!!
        assertTrue(a.docEdit(0, 0, "hi"))
        pump(a, b)
        assertEquals(listOf(id to "x"), b.board.objects())
        assertEquals("hi", b.text.text())
        assertEquals(listOf("board", "doc"), b.takeChanges())
        assertTrue(sent.all { it.startsWith("L1|") && it.length <= 8192 })
        assertTrue(b.boardRemove(id))
        pump(a, b)
        assertEquals(emptyList<Pair<String, String>>(), a.board.objects())
        assertEquals(2, JSONObject("""{"p":${a.peersJson()}}""").getJSONArray("p").length())
    }

    @Test
    fun textsConvergeUnderTheHost() {
        val (a, b) = joined()
        val (host, peer) = if (a.isHost()) a to b else b to a
        assertFalse(peer.isHost())
        // Edits made at the same time: the host's order wins and the peer gets its text.
        host.docEdit(0, 0, "h")
        peer.docEdit(0, 0, "p")
        pump(a, b)
        assertEquals(host.text.text(), peer.text.text())
        // Several edits of the peer in a row all land, in order.
        peer.docEdit(0, 0, "1")
        peer.docEdit(1, 0, "2")
        pump(a, b)
        assertEquals("12h", host.text.text())
        assertEquals("12h", peer.text.text())
        host.docEdit(0, 1, "")
        pump(a, b)
        assertEquals("2h", peer.text.text())
    }

    @Test
    fun theHostRulesTheRoomAndPacketsNeedAPeer() {
        val (a, b) = joined()
        val (host, peer) = if (a.isHost()) a to b else b to a
        assertNotNull(peer.admin("unlock", "", ""))
        assertNull(host.admin("lock", "", ""))
        pump(a, b)
        assertTrue(JSONObject(peer.roomJson()).getBoolean("locked"))
        assertNull(peer.boardAdd("y"))
        assertNotNull(host.boardAdd("y"))
        // A control char is six chars in JSON: 4000 of them do not fit one packet.
        assertNull(host.boardAdd("\u0001".repeat(4000)))
        val alone = LiveSession()
        assertNotNull(alone.boardAdd("z"))
        assertEquals(0, alone.outboxSize)
        assertFalse(alone.onPacket("привет"))
        assertTrue(alone.onPacket("L1|{}"))
        peer.onLeave()
        assertTrue(peer.isHost())
        assertEquals(0, peer.outboxSize)
    }
}
