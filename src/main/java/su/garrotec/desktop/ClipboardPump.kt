package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Цикл буфера обмена в привязке телефона: раз в полсекунды, пока связь активна,
 * отправляет новое содержимое буфера; без связи сбрасывает его состояние.
 */
suspend fun pumpClipboard(
    host: LinkHost,
    clipboard: ClipboardSync,
    botToolAsk: MutableState<PendingBotTool?>,
) {
    while (true) {
        delay(500)
        val phase = host.state.value.phase
        // Без соединения просьба от телефона теряет смысл — снимаем её.
        if (phase != LinkHost.Phase.CONNECTED) {
            // Only requests from the phone are cleared; a request from the local program stays.
            botToolAsk.value?.let { p -> if (p.fromPhone) botToolAsk.value = null }
        }
        // While reconnecting, the clipboard state is kept and polling continues, so a short drop
        // does not reset it.
        if (phase != LinkHost.Phase.CONNECTED && phase != LinkHost.Phase.RECONNECTING) {
            clipboard.reset()
            continue
        }
        clipboard.poll()?.let { host.sendClipboard(it) }
    }
}
