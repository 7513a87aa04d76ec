package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import java.awt.EventQueue
import java.io.File
import org.json.JSONObject
import su.garrotec.link.LinkBotBundle
import su.garrotec.link.LinkBotGrant
import su.garrotec.ui.botui.BotAppProtocol

/**
 * Запуск полученной программы бота на этом компьютере: подключает обработчики
 * раннера к [LinkHost] и запускает раннер.
 */
suspend fun launchBotApp(
    runner: RunnerHost,
    dir: File,
    bot: String,
    host: LinkHost,
    media: String,
    botToolAllowed: MutableState<Set<String>>,
    botToolAsk: MutableState<PendingBotTool?>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
    botToolNotice: MutableState<String>,
    runnerDelivered: MutableState<Int>,
) {
    // Вызовы программы уходят в открытый чат через протокол бот-приложения.
    runner.onCall = { id, method, params ->
        host.sendText(host.state.value.openChat, BotAppProtocol.call(media, id, method, params))
    }
    // Данные программы уходят в открытый чат.
    runner.onData = { payload ->
        host.sendText(host.state.value.openChat, BotAppProtocol.dataEnvelope(payload, "garrotec-link"))
    }
    // Программа просит действие от имени бота — тот же ключ медиа+подпись+действие,
    // что и для просьбы с телефона; без разрешения спрашиваем пользователя.
    runner.onTool = { body ->
        val req = JSONObject(body.toString()).put("bot", bot)
        val fp = LinkBotBundle.fingerprintOf(dir)
        val key = LinkBotGrant.key(media, fp, req.optString("action"))
        if (key != null) {
            // Checks the current allowed set without reloading grants. A null key drops the
            // request without any notice.
            if (key in botToolAllowed.value) host.applyBotTool(req)
            else if (botToolAsk.value == null) {
                // fromPhone = false keeps this request when the link drops.
                botToolAsk.value = PendingBotTool(media, fp, req, fromPhone = false)
            }
        }
    }
    runner.onClosed = { reason ->
        EventQueue.invokeLater {
            botAppOpen.value = null
            // A blank reason closes the window without a notice.
            if (reason.isNotBlank()) botToolNotice.value = "Программа бота: $reason"
        }
    }
    // The counter restarts at zero for each launch.
    runnerDelivered.value = 0
    val err = runner.start(dir, bot)
    // A non-null error means the runner did not start, so the window is closed at once.
    if (err != null) {
        botAppOpen.value = null
        botToolNotice.value = "Программа бота не открылась: $err"
    }
}
