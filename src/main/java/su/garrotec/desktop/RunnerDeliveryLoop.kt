package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import su.garrotec.ui.botui.BotAppProtocol

/**
 * Передаёт раннеру новые сообщения протокола для [media]: ждёт подключения программы (не дольше
 * 30 с — столько раннер ждёт её сам), отдаёт сообщения после [delivered] и сдвигает счётчик.
 */
suspend fun runnerDeliveryLoop(
    messages: List<String>,
    media: String,
    runner: RunnerHost,
    delivered: MutableState<Int>,
) {
    var waited = 0
    while (!runner.connected && waited < 30_000) {
        delay(100)
        waited += 100
    }
    messages.drop(delivered.value).forEach { text ->
        BotAppProtocol.parseFor(media, text)?.let { runner.deliver(it.toString()) }
    }
    delivered.value = messages.size
}
