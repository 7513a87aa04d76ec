package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The LiOS bot's tool queue: what is dropped, asked about, kept while a dialog is open, or applied. */
class BotBridgesTest {
    companion object {
        @TempDir
        @JvmStatic
        lateinit var home: File

        @BeforeAll
        @JvmStatic
        fun setUp() { System.setProperty("user.home", home.path) }
    }

    @Test
    fun toolRequestsAreDroppedAskedKeptOrApplied() = runBlocking {
        var clip = ""
        val clipboard = ClipboardSync({ clip }, { clip = it })
        val host = LinkHost("Desk")
        val asked = ArrayList<String>()
        val ask = mutableStateOf<PendingBotTool?>(null)
        // Bad text, and a media with no recorded signature, never reach the user.
        BotToolBridge.deliver(host, protocolPrefix + "{нет", "q-bot") { asked += it }
        val unknown = protocolPrefix + """{"action":"clipboard","text":"a"}"""
        BotToolBridge.deliver(host, unknown, "q-unknown") { asked += it }
        assertTrue(asked.isEmpty())
        // A verified media without a grant is asked about; an open dialog keeps it queued.
        val fp = "ef".repeat(32)
        BotToolGrants.describe("q-bot", "Бот", fp)
        BotToolGrants.revoke("q-bot")
        BotToolBridge.deliver(host, protocolPrefix + """{"action":"clipboard","text":"b"}""", "q-bot") { asked += it }
        assertEquals(1, asked.size)
        ask.value = PendingBotTool("other", fp, JSONObject(), fromPhone = true)
        toolPendingAsk(asked[0], ask, clipboard, host)
        assertEquals("other", ask.value!!.media)
        ask.value = null
        toolPendingAsk(asked[0], ask, clipboard, host)
        val pending = ask.value!!.run { listOf(media, fingerprint, payload.getString("text")) }
        assertEquals(listOf("q-bot", fp, "b"), pending)
        assertTrue(!ask.value!!.fromPhone)
        // Once granted, a new request is applied by the drain without asking.
        BotToolGrants.allow("q-bot", fp, "clipboard")
        asked.clear()
        BotToolBridge.deliver(host, protocolPrefix + """{"action":"clipboard","text":"c"}""", "q-bot") { asked += it }
        BotToolBridge.drainPending(host, clipboard, this) { asked += it }
        assertEquals("c" to emptyList<String>(), clip to asked)
        BotToolGrants.revoke("q-bot")
        // The chat port is shut while the phone is not connected.
        assertNull(chatPortHandler(host)("a1"))
    }
}
