package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import su.garrotec.desktop.lios.DesktopApp
import su.garrotec.desktop.lios.DesktopChatNet
import su.garrotec.desktop.lios.DesktopSession
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.link.LinkBotGrant

/** Просьбы об инструментах в чате бота LiOS начинаются с этой строки. */
const val protocolPrefix = "GARROTEC_TOOL_V1\n"

/**
 * Просьбы бота LiOS о действиях на этом компьютере: очередь по id. Разрешённые исполняются,
 * о прочих спрашивают через `ask(id)`.
 */
object BotToolBridge {
    private class Call(val media: String, val fingerprint: String, val req: JSONObject)

    private val queue = LinkedHashMap<String, Call>()
    private var next = 0L

    fun deliver(host: LinkHost, text: String, media: String, ask: (String) -> Unit) {
        val req = runCatching { JSONObject(text.removePrefix(protocolPrefix)) }.getOrNull() ?: return
        // The signature recorded when that media's bundle arrived.
        val fp = BotToolGrants.known(media).second
        req.put("media", media).put("fingerprint", fp)
        // Without a verified version the request is dropped silently, as the runner's tools are.
        val key = LinkBotGrant.key(media, fp, req.optString("action")) ?: return
        val id = synchronized(queue) { "tool-${++next}".also { queue[it] = Call(media, fp, req) } }
        if (key !in BotToolGrants.load()) ask(id)
    }

    fun drainPending(host: LinkHost, clipboard: ClipboardSync, scope: CoroutineScope, ask: (String) -> Unit) {
        // The grants file is read only when calls wait; this runs every 700 ms.
        val calls = synchronized(queue) { queue.toList() }.ifEmpty { return }
        val grants = BotToolGrants.load()
        calls.forEach { (id, call) ->
            if (!granted(call, grants)) ask(id)
            else take(id)?.let { apply(host, clipboard, it.third) { run -> scope.launch(Dispatchers.IO) { run() } } }
        }
    }

    /** Снимает просьбу [id] с очереди: (media, подпись, просьба) или null, если её уже нет. */
    internal fun take(id: String): Triple<String, String, JSONObject>? =
        synchronized(queue) { queue.remove(id) }?.let { Triple(it.media, it.fingerprint, it.req) }

    private fun granted(call: Call, grants: Set<String>) =
        LinkBotGrant.key(call.media, call.fingerprint, call.req.optString("action")) in grants

    /** Буфер обмена пишется через [clipboard], чтобы насос не отослал его обратно. */
    internal fun apply(host: LinkHost, clipboard: ClipboardSync, req: JSONObject, io: (() -> Unit) -> Unit = { it() }) {
        if (req.optString("action") == "clipboard") clipboard.applyIncoming(req.optString("text"))
        else io { host.applyBotTool(req) }
    }
}

/** Открывает вопрос о просьбе [id], если другой вопрос не открыт; уже разрешённую исполняет. */
fun toolPendingAsk(id: String, botToolAsk: MutableState<PendingBotTool?>, clipboard: ClipboardSync, host: LinkHost) {
    // The call stays queued while a dialog is open.
    if (botToolAsk.value != null) return
    val (media, fp, req) = BotToolBridge.take(id) ?: return
    if (LinkBotGrant.key(media, fp, req.optString("action")) in BotToolGrants.load()) {
        BotToolBridge.apply(host, clipboard, req)
    } else {
        botToolAsk.value = PendingBotTool(media, fp, req, fromPhone = false)
    }
}

/**
 * Ключи бота: «нет» — сообщать нечего, null — сбой, иное — текст заметки. Ни одна строка не
 * называет, что здесь искать, поэтому сообщать нечего.
 */
object BotKeyBridge {
    fun scanAndAdopt(): String? = "нет"
}

// Бот LiOS — приложение с id «bot»; его медиа и псевдоним — тот же id.
internal val DesktopApp.alias: String get() = manifest.id

internal val DesktopApp.phase: String
    get() = if (LiosDesktop.sessions.any { it.appId == manifest.id && it.state == DesktopSession.State.RUNNING }) {
        "running"
    } else {
        "stopped"
    }

internal val DesktopApp.mediaId: String get() = manifest.id

/** Строка чата бота: своё ли, имя собеседника (пусто для своих) и текст. */
internal data class BotLogLine(val mine: Boolean, val peer: String, val text: String)

/** Сообщения чата Link, где работает приложение [appId], пока этот чат открыт в окне. */
internal fun DesktopChatNet.loadLog(appId: String): List<BotLogLine> {
    val session = LiosDesktop.sessions.firstOrNull { it.appId == appId && it.state == DesktopSession.State.RUNNING }
    val chatId = session?.chat?.id ?: return emptyList()
    val state = DeskDevices.host?.state?.value ?: return emptyList()
    if (state.openChat != chatId) return emptyList()
    val name = state.chats.firstOrNull { it.pk == chatId }?.name.orEmpty()
    return state.messages.map { BotLogLine(it.mine, if (it.mine) "" else name, it.text) }
}
