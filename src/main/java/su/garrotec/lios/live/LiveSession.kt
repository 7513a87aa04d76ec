package su.garrotec.lios.live

import java.security.SecureRandom
import org.json.JSONObject
import su.garrotec.lios.LappPackage

/**
 * Garrotec Live of one cell: a shared board, a shared text and presence with one peer in the
 * app's chat. Packets go out as `L1|<json>` (at most 8192 chars each) and only while a peer
 * has joined; on joining each side sends its board, and the host — the side with the lower
 * random site id — its room and text. The host orders text edits: an edit names the version it
 * was made on, and a peer whose text went another way gets the host's text anew. Board objects
 * are added and removed by id; a clear removes only what was there before it.
 */
class LiveSession {
    class Board internal constructor() {
        internal class Item(val data: String, val stamp: Long)

        internal val items = LinkedHashMap<String, Item>()

        /** (id, data), oldest first. */
        fun objects(): List<Pair<String, String>> = items.map { (id, item) -> id to item.data }
    }

    class Text internal constructor() {
        internal val value = StringBuilder()

        fun text(): String = value.toString()
    }

    val board = Board()
    val text = Text()

    private val site = LappPackage.hex(ByteArray(8).also(random::nextBytes))
    private var joined = false
    private var peerSite: String? = null
    private var peerName = ""
    private var peerPresence = ""
    private var presence = ""
    private var title = ""
    private var locked = false
    private var clock = 0L
    private var nextId = 0L
    private var version = 0L
    private var pending = 0
    private var incoming: StringBuilder? = null
    private val outbox = ArrayDeque<String>()
    private val changes = LinkedHashSet<String>()

    val outboxSize: Int get() = outbox.size

    private val isHost: Boolean get() = peerSite.let { it == null || site < it }
    private val canEdit: Boolean get() = (!locked || isHost) && outbox.size < MAX_OUTBOX

    /** The new object's id, or null when refused. */
    fun boardAdd(data: String): String? {
        if (data.isEmpty() || data.length > MAX_DATA || !canEdit || board.items.size >= MAX_OBJECTS) return null
        val id = site.take(8) + (nextId + 1).toString(36)
        val packet = JSONObject().put("k", "add").put("id", id).put("d", data).put("ts", clock + 1)
        if (!fits(packet)) return null
        nextId += 1
        clock += 1
        board.items[id] = Board.Item(data, clock)
        send(packet)
        changes += "board"
        return id
    }

    fun boardRemove(id: String): Boolean {
        if (!canEdit || board.items.remove(id) == null) return false
        send(JSONObject().put("k", "rm").put("id", id).put("ts", ++clock))
        changes += "board"
        return true
    }

    /** The number of objects removed. */
    fun boardClear(): Int {
        val n = board.items.size
        if (!canEdit || n == 0) return 0
        board.items.clear()
        send(JSONObject().put("k", "clr").put("ts", ++clock))
        changes += "board"
        return n
    }

    /** Deletes [del] chars at [pos] and inserts [text] there. */
    fun docEdit(pos: Int, del: Int, text: String): Boolean {
        val packet = edit(if (isHost) version else version + pending, pos, del, text)
        if (!canEdit || !fits(packet) || !apply(pos, del, text)) return false
        if (isHost) version += 1 else pending += 1
        send(packet)
        changes += "doc"
        return true
    }

    fun presence(value: String): Boolean {
        if (value.length > 200) return false
        presence = value
        send(JSONObject().put("k", "pr").put("v", value))
        changes += "presence"
        return true
    }

    /** A JSON array: this side first, then the peer once one has joined. */
    fun peersJson(): String {
        val me = JSONObject().put("me", true).put("host", isHost).put("presence", presence)
        val peers = org.json.JSONArray().put(me)
        if (joined) peers.put(JSONObject().put("me", false).put("host", !isHost).put("name", peerName).put("presence", peerPresence))
        return peers.toString()
    }

    fun roomJson(): String =
        JSONObject().put("title", title).put("locked", locked).put("host", isHost).put("peer", joined).toString()

    /** `title <text>`, `lock`, `unlock`, `clear`; only the host may. null when done, else why not. */
    fun admin(action: String, arg: String, extra: String): String? {
        if (!isHost) return "комнатой управляет ведущий"
        when (action) {
            "title" -> title = arg.trim().take(80)
            "lock" -> locked = true
            "unlock" -> locked = false
            "clear" -> {
                if (board.items.isNotEmpty()) {
                    board.items.clear()
                    send(JSONObject().put("k", "clr").put("ts", ++clock))
                    changes += "board"
                }
                if (text.value.isNotEmpty()) docEdit(0, text.value.length, "")
            }
            else -> return "неизвестное действие «${action.take(20)}»"
        }
        sendRoom()
        changes += "room"
        return null
    }

    /** A chat peer named [name] joined: packets flow from now on. */
    fun onJoin(name: String) {
        joined = true
        peerName = name.take(80)
        peerSite = null
        peerPresence = ""
        outbox.clear()
        send(hello(reply = false))
        changes += "peers"
    }

    fun onLeave() {
        joined = false
        peerSite = null
        peerName = ""
        peerPresence = ""
        pending = 0
        outbox.clear()
        changes += "peers"
    }

    /** true for every `L1|` packet: it is Live's, even when it cannot be used. */
    fun onPacket(packet: String): Boolean {
        if (!packet.startsWith(PREFIX)) return false
        if (!joined) return true
        val o = runCatching { JSONObject(packet.substring(PREFIX.length)) }.getOrNull() ?: return true
        runCatching { handle(o) }
        return true
    }

    /** Kinds changed by the peer since the last call: board, doc, presence, room, peers. */
    fun takeChanges(): List<String> = changes.toList().also { changes.clear() }

    fun takeOutbox(max: Int): List<String> = List(minOf(max, outbox.size)) { outbox.removeFirst() }

    /** Puts unsent [packets] back in front, in their order. */
    fun putBack(packets: List<String>) {
        packets.asReversed().forEach { outbox.addFirst(it) }
    }

    private fun handle(o: JSONObject) {
        when (o.getString("k")) {
            "hi" -> {
                val from = o.getString("site")
                if (!SITE.matches(from) || from == site) return
                val first = peerSite == null
                peerSite = from
                peerPresence = o.optString("pr").take(200)
                changes += "peers"
                changes += "presence"
                if (!o.optBoolean("reply")) send(hello(reply = true))
                if (first) sendState()
            }
            "add" -> {
                val id = o.getString("id")
                val data = o.getString("d")
                val stamp = o.getLong("ts")
                if (isHost && locked) { send(JSONObject().put("k", "rm").put("id", id).put("ts", ++clock)); return }
                if (id.isEmpty() || id.length > 40 || data.isEmpty() || data.length > MAX_DATA) return
                if (id !in board.items && board.items.size >= MAX_OBJECTS) return
                clock = maxOf(clock, stamp) + 1
                val old = board.items[id]
                if (old == null || old.stamp <= stamp) board.items[id] = Board.Item(data, stamp)
                changes += "board"
            }
            "rm" -> {
                val id = o.getString("id")
                if (isHost && locked) { board.items[id]?.let { sendAdd(id, it) }; return }
                if (board.items.remove(id) != null) changes += "board"
            }
            "clr" -> {
                if (isHost && locked) { board.items.forEach { (id, item) -> sendAdd(id, item) }; return }
                val stamp = o.getLong("ts")
                clock = maxOf(clock, stamp) + 1
                if (board.items.values.removeIf { it.stamp <= stamp }) changes += "board"
            }
            "edit" -> {
                val base = o.getLong("b")
                val pos = o.getInt("p")
                val del = o.getInt("x")
                val t = o.getString("t")
                if (isHost) {
                    if (!locked && base == version && apply(pos, del, t)) {
                        version += 1
                        send(JSONObject().put("k", "ack").put("v", version))
                        changes += "doc"
                    } else {
                        sendText()
                    }
                } else if (pending == 0) {
                    if (base == version && apply(pos, del, t)) {
                        version += 1
                        changes += "doc"
                    } else {
                        send(JSONObject().put("k", "need"))
                    }
                }
            }
            "ack" -> {
                val v = o.getLong("v")
                if (pending > 0) { pending -= 1; version = v } else if (v != version) send(JSONObject().put("k", "need"))
            }
            "need" -> if (isHost) sendText()
            "ds" -> {
                if (isHost) return
                val i = o.getInt("i")
                val n = o.getInt("n")
                if (i == 0) incoming = StringBuilder()
                val buffer = incoming ?: return
                buffer.append(o.getString("t"))
                if (buffer.length > MAX_TEXT) { incoming = null; return }
                if (i == n - 1) {
                    text.value.setLength(0)
                    text.value.append(buffer)
                    version = o.getLong("v")
                    pending = 0
                    incoming = null
                    changes += "doc"
                }
            }
            "pr" -> {
                peerPresence = o.getString("v").take(200)
                changes += "presence"
            }
            "room" -> if (!isHost) {
                title = o.getString("title").take(80)
                locked = o.getBoolean("locked")
                changes += "room"
            }
        }
    }

    private fun apply(pos: Int, del: Int, insert: String): Boolean {
        val length = text.value.length
        if (pos !in 0..length || del < 0 || insert.length > MAX_DATA) return false
        val cut = minOf(del, length - pos)
        if (length - cut + insert.length > MAX_TEXT) return false
        text.value.replace(pos, pos + cut, insert)
        return true
    }

    private fun edit(base: Long, pos: Int, del: Int, insert: String) =
        JSONObject().put("k", "edit").put("b", base).put("p", pos).put("x", del).put("t", insert)

    private fun hello(reply: Boolean) = JSONObject().put("k", "hi").put("site", site).put("reply", reply).put("pr", presence)

    /** What a newly met peer needs: the board, and from the host the room and the text. */
    private fun sendState() {
        board.items.forEach { (id, item) -> sendAdd(id, item) }
        if (isHost) {
            sendRoom()
            sendText()
        }
    }

    private fun sendAdd(id: String, item: Board.Item) {
        send(JSONObject().put("k", "add").put("id", id).put("d", item.data).put("ts", item.stamp))
    }

    private fun sendRoom() {
        send(JSONObject().put("k", "room").put("title", title).put("locked", locked))
    }

    /** The host's text in chunks small enough for one packet even when every char is escaped. */
    private fun sendText() {
        val chunks = text.value.chunked(CHUNK).ifEmpty { listOf("") }
        chunks.forEachIndexed { i, chunk ->
            send(JSONObject().put("k", "ds").put("v", version).put("i", i).put("n", chunks.size).put("t", chunk))
        }
    }

    private fun fits(o: JSONObject): Boolean = PREFIX.length + o.toString().length <= MAX_PACKET

    private fun send(o: JSONObject) {
        if (joined) outbox.addLast(PREFIX + o)
    }

    private companion object {
        const val PREFIX = "L1|"
        const val MAX_PACKET = 8192
        const val MAX_DATA = 4000
        const val MAX_OBJECTS = 256
        const val MAX_TEXT = 65_536
        const val MAX_OUTBOX = 4096
        const val CHUNK = 1000
        val SITE = Regex("^[0-9a-f]{16}$")
        val random = SecureRandom()
    }
}
