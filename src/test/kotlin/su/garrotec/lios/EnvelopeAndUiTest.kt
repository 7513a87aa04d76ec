/*
 * Checks NetEnvelope encoding, the ReplayGuard counter window, UiTemplate filling, LiosUi parsing,
 * and the version and publisher checks.
 */
package su.garrotec.lios

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EnvelopeAndUiTest {
    @Test
    fun envelopesRoundTripAndRepeatsAreDropped() {
        // Quotes and Cyrillic survive encode and decode. Plain text, an unknown kind and a
        // path-like app name all decode to null.
        val e = NetEnvelope("demo.app", NetEnvelope.newSid(), 1, "data", "привет \"мир\"")
        assertEquals(e, NetEnvelope.decode(e.encode()))
        assertNull(NetEnvelope.decode("привет"))
        assertNull(NetEnvelope.decode(e.copy(kind = "evil").encode()))
        assertNull(NetEnvelope.decode(e.copy(app = "../x").encode()))
        assertTrue(NetEnvelope.ttlFor("post") > 0)
        assertEquals(0, NetEnvelope.ttlFor("data"))
        // ReplayGuard tracks counters per key, so the same envelope is fresh again under other.
        val guard = ReplayGuard()
        assertTrue(guard.fresh("pk", e))
        assertFalse(guard.fresh("pk", e))
        assertTrue(guard.fresh("other", e))
        // A later counter, then an earlier one not yet seen (a relayed post), then too old ones.
        assertTrue(guard.fresh("pk", e.copy(counter = 5)))
        assertTrue(guard.fresh("pk", e.copy(counter = 3)))
        assertFalse(guard.fresh("pk", e.copy(counter = 3)))
        // After 400 is accepted, 2 is refused even though it was never seen, so the window trails
        // the highest counter by less than 398.
        assertTrue(guard.fresh("pk", e.copy(counter = 400)))
        assertFalse(guard.fresh("pk", e.copy(counter = 2)))
    }

    @Test
    fun templatesFillEscapedAndTheUiParses() {
        // Values are JSON-escaped into the text, and an unknown placeholder becomes empty.
        val filled = UiTemplate.fill("""{"blocks":[{"type":"text","text":"{{n}} {{none}}"}]}""", mapOf("n" to "a\"b\n"))
        assertEquals("a\"b\n ", JSONObject(filled).getJSONArray("blocks").getJSONObject(0).getString("text"))
        // An image block without its second field gets an empty string, and unknown block types
        // are kept as Other with their raw JSON.
        val ui = LiosUi.parse("""{"blocks":[{"type":"image","asset":"logo.png"},{"type":"button","id":"b1"}]}""")!!
        assertEquals(LiosUi.Block.Image("logo.png", ""), ui.blocks[0])
        assertEquals("b1", (ui.blocks[1] as LiosUi.Block.Other).json.getString("id"))
        assertNull(LiosUi.parse("not json"))
        assertNull(LiosUi.parse("""{"title":"no blocks"}"""))
    }

    @Test
    fun versionsAndPublishers() {
        assertTrue(LiosVersion.isValid("2.8"))
        assertTrue(LiosVersion.isValid("3.0.1"))
        assertFalse(LiosVersion.isValid("x"))
        assertFalse(LiosVersion.isValid("1..2"))
        // conflict is non-null only when a recorded publisher differs from the new one.
        assertNotNull(PublisherGuard.conflict("a.app", "1111111111111111", "2222222222222222"))
        assertNull(PublisherGuard.conflict("a.app", null, "2222222222222222"))
        assertNull(PublisherGuard.conflict("a.app", "2222222222222222", "2222222222222222"))
        assertTrue(LiosTrust.PUBLISHERS.isEmpty())
    }
}
