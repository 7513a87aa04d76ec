/*
 * Builds the desktop app's root composable. It creates one LinkHost and clipboard sync, wires the
 * host into DeskDevices and DesktopChatNet, and starts background services with a JVM shutdown
 * hook as a fallback. Bot-tool UI state lives in remembered mutable states that the effects write
 * and AppWindowContent receives. A 3-second loop watches the running "bot" app, shows its key and
 * hands new bot answers to BotToolBridge, while a 700 ms loop drains pending tool calls. While
 * botAppOpen is set, the app runs in one shared RunnerHost that is fed incoming protocol messages.
 */
package su.garrotec.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import su.garrotec.desktop.lios.DesktopChatNet
import su.garrotec.desktop.lios.DesktopStore
import su.garrotec.desktop.lios.DetachedApps
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.ui.botui.BotAppProtocol

internal object ApplicationContent {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(application: ApplicationScope) {
        // The globals are assigned inside remember, so they are set once and point at this host
        // before the chat handlers can be used.
        val host = remember {
            LinkHost(deviceName()).also { h ->
                DeskDevices.host = h
                DesktopChatNet.chatPort = chatPortHandler(h)
                DesktopChatNet.relayAck = relayAckHandler(h)
            }
        }
        // Синхронизация буфера обмена между устройствами.
        val clipSync = remember {
            ClipboardSync(read = { readSystemClipboard() }, write = { writeSystemClipboard(it) })
        }
        DisposableEffect(host) {
            // The hook closes the host and all LIOS apps if the JVM exits without disposing the
            // composition; onDispose closes the host and removes the hook.
            val shutdown = Thread(
                { host.close("Программа завершена"); LiosDesktop.closeAll() },
                "garrotec-link-cleanup",
            )
            Runtime.getRuntime().addShutdownHook(shutdown)
            // Each startup step is wrapped separately, so a failure in one does not skip the ones
            // after it.
            runCatching { LiosDesktop.publishRuntime() }
            runCatching { LiosDesktop.retireOld() }
            runCatching { LiosDesktop.startBackgroundLoop() }
            runCatching { DesktopStore.refreshInBackground() }
            // The health check treats the app as alive as long as listing LIOS apps does not
            // throw.
            LinkBoot.startHealthCheck(alive = { runCatching { LiosDesktop.apps() }.isSuccess })
            onDispose { host.close("Программа завершена"); runCatching { Runtime.getRuntime().removeShutdownHook(shutdown) } }
        }

        // Уведомление от инструментов бота.
        val botToolNotice = remember { mutableStateOf("") }
        // Ссылка, показываемая для инструментов бота.
        val botToolLink = remember { mutableStateOf("") }
        val botAppWaiting = remember { mutableStateOf<Pair<String, String>?>(null) }
        val botAppOpen = remember { mutableStateOf<Triple<String, String, File>?>(null) }
        // Разрешённые инструменты бота, загруженные из сохранённых грантов.
        val botToolAllowed = remember {
            mutableStateOf(BotToolGrants.load())
        }
        // Запрос подтверждения для не включённого инструмента.
        val botToolAsk = remember { mutableStateOf<PendingBotTool?>(null) }
        // Паспорт бота: id, название и каталог приложения.
        val botAppPassport = remember { mutableStateOf<Triple<String, String, File>?>(null) }
        // Показан ли журнал бота.
        val botAppJournal = remember { mutableStateOf(false) }
        // Уведомление инструментов бота гаснет само.
        LaunchedEffect(botToolNotice.value) { while (true) { kotlinx.coroutines.delay(12_000); botToolNotice.value = "" } }
        LaunchedEffect(Unit) {
            // Counts the bot answers already delivered for the awaited bot. It resets to 0
            // whenever the running bot is not the one in botAppWaiting.
            var answered = 0
            while (true) {
                kotlinx.coroutines.delay(3_000)
                val bot = runCatching { LiosDesktop.apps().firstOrNull { it.alias == "bot" } }.getOrNull()
                    ?.takeIf { it.phase == "running" }
                val key = runCatching { BotKeyBridge.scanAndAdopt() }.getOrNull()
                // The key becomes the notice only when the bot is running, the scan returned
                // something other than "нет", and this bot is not the one being waited on; with
                // nothing waiting the last test holds.
                if (bot != null && key != null && key != "нет" && !botAppWaiting.value?.first.equals(bot.mediaId)) {
                    botToolNotice.value = key
                }
                if (bot != null) {
                    // Бот уже работает — ссылка больше не нужна.
                    if (!botAppWaiting.value?.first.equals(bot.mediaId)) botToolLink.value = ""
                }
                // Example: if botAppWaiting is ("m1", x) and the running bot's mediaId is "m1",
                // the loop goes on to read answers. Any other case resets the counter and waits
                // for the next tick.
                if (bot == null || !bot.mediaId.equals(botAppWaiting.value?.first)) { answered = 0; continue }
                val waiting = botAppWaiting.value?.second ?: continue
                // Answers are the bot chat log's incoming messages whose peer starts with "БОТ"
                // and whose text starts with protocolPrefix. A failed load counts as no answers.
                val answers = runCatching { waiting.let { DesktopChatNet.loadLog("bot")
                    .filter { !it.mine && it.peer.startsWith("БОТ") }.mapNotNull { m -> m.text.takeIf { s -> s.startsWith(protocolPrefix) } }
                } }.getOrDefault(emptyList())
                // Only new answers are delivered. Example: answered is 2 and the log yields 5, so
                // drop(2) delivers three and answered becomes 5. If the list shrinks, nothing is
                // sent until it grows past the old count.
                if (answers.size <= answered) continue
                answers.drop(answered).forEach { text -> BotToolBridge.deliver(host, text, bot.mediaId) { id -> toolPendingAsk(id, botToolAsk, clipSync, host) } }
                answered = answers.size
            }
        }
        // Ожидающие вызовы инструментов: при необходимости спросить подтверждение.
        LaunchedEffect(Unit) {
            while (true) {
                kotlinx.coroutines.delay(700)
                // This effect's coroutine scope is passed in, so work started by the drain is
                // cancelled with the effect.
                BotToolBridge.drainPending(host, clipSync, this) { id ->
                    toolPendingAsk(id, botToolAsk, clipSync, host)
                }
            }
        }
        // Раннер приложений-ботов; создаётся один раз.
        val runner = remember {
            // Created once and shared by every bot app opened in this window.
            RunnerHost(RunnerHost.defaultRuntime(), RunnerHost.defaultRunner())
        }
        // Сколько сообщений протокола уже передано раннеру.
        val runnerDelivered = remember { mutableStateOf(0) }
        botAppOpen.value?.let { (mediaId, label, appDir) ->
            // Открытое приложение-бот запускается в общем раннере.
            LaunchedEffect(mediaId, appDir) {
                launchBotApp(runner, appDir, label, host, mediaId, botToolAllowed, botToolAsk,
                    botAppOpen, botToolNotice, runnerDelivered)
            }
            // Входящие сообщения протокола ботов передаются раннеру.
            val protocolMessages = host.state.value.messages
                .filter { !it.mine && BotAppProtocol.isProtocol(it.text) }
                .map { it.text }
            // Keyed on the message count, so the delivery loop restarts each time a protocol
            // message arrives. runnerDelivered travels with it to record how many have been passed
            // on.
            LaunchedEffect(protocolMessages.size) {
                runnerDeliveryLoop(protocolMessages, mediaId, runner, runnerDelivered)
            }
            // The runner is stopped when another mediaId is opened or the app is closed.
            DisposableEffect(mediaId) { onDispose { runner.stop() } }
        }
        // Окна отсоединённых приложений.
        DetachedApps(icon = rememberWindowIcon())
        // Иконка главного окна.
        val windowIcon = rememberWindowIcon()
        // Closing the window closes the host before the whole application exits.
        Window(onCloseRequest = { host.close("Окно закрыто"); application.exitApplication() }, state = rememberWindowState(width = 1180.dp, height = 800.dp), title = "Garrotec Link", icon = windowIcon, alwaysOnTop = true) {
            AppWindowContent(
                host, botAppWaiting, botAppJournal, clipSync, botToolNotice, botToolLink, botToolAsk, botAppOpen, botToolAllowed, botAppPassport)
        }
    }
}
