/*
 * Connects LinkHost's incoming events to the desktop window's Compose state, moving each handler's
 * state writes onto the AWT event thread with EventQueue.invokeLater. Bot action requests get a
 * grant key and run at once if already allowed, otherwise wait as a single pending question. Bot
 * program folders are matched against the window's waiting entry before they open or show a
 * passport. Handlers are set before host.start().
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import java.awt.EventQueue
import java.io.File
import su.garrotec.link.LinkBotBundle
import su.garrotec.link.LinkBotGrant

/**
 * Привязывает к [LinkHost] обработчики всех входящих событий и запускает host.
 */
suspend fun wireLinkHost(
    host: LinkHost,
    clipboard: ClipboardSync,
    botToolNotice: MutableState<String>,
    botToolLink: MutableState<String>,
    botToolAllowed: MutableState<Set<String>>,
    botToolAsk: MutableState<PendingBotTool?>,
    botAppWaiting: MutableState<Pair<String, String>?>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
    botAppPassport: MutableState<Triple<String, String, File>?>,
) {
    host.onOpen = { openFile(it) }
    host.onClipboard = { text -> EventQueue.invokeLater { clipboard.applyIncoming(text) } }
    // Результат действия бота: текст уходит в заметку, ссылка — в состояние окна.
    host.onBotTool = { text -> EventQueue.invokeLater { botToolNotice.value = text } }
    host.onBotToolLink = { link -> EventQueue.invokeLater { botToolLink.value = link } }
    // Бот попросил сделать действие на этом компьютере.
    host.onBotToolRequest = { req ->
        EventQueue.invokeLater {
            val media = req.optString("media")
            val fp = req.optString("fingerprint")
            // The grant key is built from media, fingerprint and action; a null key rejects the
            // request without asking the user or recording anything.
            val key = LinkBotGrant.key(media, fp, req.optString("action"))
            if (key == null) {
                botToolNotice.value = "Программа прислала просьбу без проверенной версии — отклонено"
            } else {
                // Запоминаем, какому боту принадлежит подпись.
                BotToolGrants.describe(
                    media,
                    req.optString("bot"),
                    fp,
                )
                // Reloads the allowed set after describe, so the membership check sees what is
                // stored now.
                botToolAllowed.value = BotToolGrants.load()
                if (key in botToolAllowed.value) {
                    host.applyBotTool(req)
                } else if (botToolAsk.value == null) {
                    botToolAsk.value = PendingBotTool(media, fp, req, fromPhone = true)
                }
            }
        }
    }
    // Пришла папка программы бота (null — получить не удалось).
    host.onBotBundle = { expected, dir ->
        EventQueue.invokeLater {
            val waiting = botAppWaiting.value
            // The wait is cleared before any check, so a failed or mismatched bundle also ends it.
            botAppWaiting.value = null
            if (dir == null) {
                botToolNotice.value = "Программу бота не удалось получить с телефона"
            } else if (waiting != null && waiting.first == expected) {
                // Паспорт подписи показываем до первого запуска, один раз на подпись.
                val fp = LinkBotBundle.fingerprintOf(dir)
                BotToolGrants.describe(expected, waiting.second, fp)
                botToolAllowed.value = BotToolGrants.load()
                // A fingerprint whose passport was already seen skips straight to opening.
                if (BotToolGrants.passportSeen(fp)) {
                    // Подпись уже видели — открываем сразу.
                    botAppOpen.value = Triple(expected, waiting.second, dir)
                } else {
                    botAppPassport.value = Triple(expected, waiting.second, dir)
                }
            } else {
                // Reached when nothing was waiting or the waiting media differs from expected.
                botToolNotice.value = "Программа бота готова, но окно её уже не ждёт"
            }
        }
    }
    // Runs last, so no event arrives before its handler is set.
    host.start()
}
