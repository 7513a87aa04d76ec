/*
 * Lays out the main window: a neon theme with a gradient background and three columns. The columns
 * hold the connection panel and chat list, the bot strip and open chat, and the tabbed side
 * panels. AppWindowContent passes the Compose window to AppWindowBody, which wires the LinkHost
 * handlers and the clipboard pump once per host and reads host.state each time it recomposes. The
 * bot-related MutableStates belong to the caller and are shared by the wiring, the bot strip and
 * the dialogs drawn over the window. Files dropped from the system go to the open chat, or to the
 * phone when no chat is open.
 */
@file:OptIn(ExperimentalComposeUiApi::class)

package su.garrotec.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.FrameWindowScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.desktop.lios.LiosTab
import su.garrotec.link.LinkBotBundle

/** Содержимое главного окна «Garrotec Link». */
@Composable
internal fun FrameWindowScope.AppWindowContent(
    host: LinkHost,
    botAppWaiting: MutableState<Pair<String, String>?>,
    botAppJournal: MutableState<Boolean>,
    clipSync: ClipboardSync,
    botToolNotice: MutableState<String>,
    botToolLink: MutableState<String>,
    botToolAsk: MutableState<PendingBotTool?>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
    botToolAllowed: MutableState<Set<String>>,
    botAppPassport: MutableState<Triple<String, String, File>?>,
) {
    // The window from FrameWindowScope is passed on, and AppWindowBody uses it only for drags out
    // of the window.
    AppWindowBody(
        window, host, botAppWaiting, botAppJournal, clipSync, botToolNotice, botToolLink, botToolAsk, botAppOpen,
        botToolAllowed, botAppPassport,
    )
}

/** Всё окно без самого окна: [window] нужен только для перетаскивания наружу. */
@Composable
internal fun AppWindowBody(
    window: java.awt.Window?,
    host: LinkHost,
    botAppWaiting: MutableState<Pair<String, String>?>,
    botAppJournal: MutableState<Boolean>,
    clipSync: ClipboardSync,
    botToolNotice: MutableState<String>,
    botToolLink: MutableState<String>,
    botToolAsk: MutableState<PendingBotTool?>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
    botToolAllowed: MutableState<Set<String>>,
    botAppPassport: MutableState<Triple<String, String, File>?>,
) {
    // The program's only host.start() is inside wireLinkHost, after every handler is set.
    LaunchedEffect(host) {
        // Keyed on host, so the handlers are wired once for each host instance.
        wireLinkHost(
            host, clipSync, botToolNotice, botToolLink, botToolAllowed, botToolAsk, botAppWaiting, botAppOpen,
            botAppPassport,
        )
    }
    // The clipboard pump runs in its own effect alongside the wiring.
    LaunchedEffect(host) { pumpClipboard(host, clipSync, botToolAsk) }
    // LinkWatch.inspect runs once on the IO dispatcher. The value stays null, with no banner,
    // until it finishes.
    val watch = produceState<LinkWatch.Verdict?>(null) { value = withContext(Dispatchers.IO) { LinkWatch.inspect() } }
    // One shared file-pick request, set by the composer and the side panels and shown by
    // LinkFilePicker.
    val pick = remember { mutableStateOf<FilePickRequest?>(null) }
    val scope = rememberCoroutineScope()
    val state = host.state.value

    MaterialTheme(colorScheme = darkColorScheme(primary = Neon.Cyan, secondary = Neon.Violet, surface = Neon.SkyMid)) {
        CompositionLocalProvider(LocalContentColor provides Color.White) {
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Neon.SkyTop, Neon.SkyMid, Neon.SkyBottom)))
                    .dragAndDropTarget(
                        shouldStartDragAndDrop = { it.hasFiles() },
                        target = remember(host) { osFileDrop(host) },
                    ),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Banners(watch.value)
                    Row(Modifier.fillMaxSize()) {
                        Column(
                            Modifier.width(300.dp).fillMaxHeight().padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            ConnectionPanel(host, state)
                            ChatList(host, state)
                        }
                        Column(
                            Modifier.weight(1f).fillMaxHeight().padding(vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            BotStrip(state, botAppWaiting, botAppJournal, botToolNotice, botToolLink, botAppOpen)
                            ChatView(window, host, state, pick, botAppWaiting)
                        }
                        Column(Modifier.width(380.dp).fillMaxHeight().padding(10.dp)) {
                            SidePanels(window, host, state, clipSync, pick, botToolAllowed, scope)
                        }
                    }
                }
                // The overlays come after the Column, so they draw on top of it.
                DragOverlay()
                // A pending bot tool question shows the ask dialog, and a pending passport shows
                // the passport dialog.
                botToolAsk.value?.let { AskDialog(it, host, botToolAsk, botToolAllowed) }
                botAppPassport.value?.let { PassportDialog(it, botAppOpen, botAppPassport) }
                LinkFilePicker(pick)
            }
        }
    }
}

/**
 * Shows a red banner when LinkWatch reports an interception, and a LiOS update notice that can be
 * closed.
 */
@Composable
internal fun Banners(verdict: LinkWatch.Verdict?) {
    if (verdict is LinkWatch.Verdict.Intercepted) {
        Text(
            LinkWatch.message(verdict), Modifier.fillMaxWidth().background(Color(0xFF7A1020)).padding(10.dp),
            color = Color.White,
        )
    }
    val notice = LiosDesktop.updateNotice
    if (notice.isNotBlank()) {
        Row(
            Modifier.fillMaxWidth().background(Neon.Violet.copy(alpha = 0.35f)).padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(notice, Modifier.weight(1f), color = Color.White)
            // Closing the notice clears LiosDesktop.updateNotice, which hides the row.
            TextButton(onClick = { LiosDesktop.updateNotice = "" }) { Text("Закрыть") }
        }
    }
}

/** Подключение: QR, код сверки, подтверждение, маршрут, переподключение, ошибка. */
@Composable
private fun ConnectionPanel(host: LinkHost, state: LinkHost.State) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.foundation.Canvas(Modifier.size(36.dp)) { drawGarrotecNeonMark(size.minDimension, center) }
            Text("  Garrotec Link", fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
        }
        when (state.phase) {
            LinkHost.Phase.WAITING -> {
                // No QR is drawn while there is no pairing data.
                val text = state.pairing?.encode().orEmpty()
                if (text.isNotEmpty()) {
                    // The QR bitmap is rebuilt only when the pairing text changes.
                    val qr = remember(text) { qrBitmap(text) }
                    Image(qr, "QR для телефона", Modifier.size(240.dp).align(Alignment.CenterHorizontally))
                }
                Text("Отсканируйте QR в Garrotec › Link to computer", fontSize = 13.sp)
            }
            LinkHost.Phase.CONFIRMING -> {
                Text(state.verificationCode, fontSize = 34.sp, fontWeight = FontWeight.Bold, color = Neon.Cyan)
                Text("Сверьте код с телефоном", fontSize = 13.sp)
                Text((if (state.phoneConfirmed) "✓" else "…") + " телефон подтвердил", fontSize = 13.sp)
                Text((if (state.computerApproved) "✓" else "…") + " компьютер подтвердил", fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val pad = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
                    // Approval is disabled once the computer has approved. Rejecting stays
                    // available.
                    Button(onClick = { host.approvePhone() }, enabled = !state.computerApproved, contentPadding = pad) {
                        Text("Подтвердить")
                    }
                    OutlinedButton(onClick = { host.rejectPhone() }, contentPadding = pad) { Text("Отклонить") }
                }
            }
            LinkHost.Phase.CONNECTED -> {
                Text("Подключено: ${state.peerName}", color = Neon.Online)
                Text(state.route, fontSize = 13.sp)
            }
            LinkHost.Phase.RECONNECTING -> Text("Переподключение…", color = Neon.Pink)
            LinkHost.Phase.CLOSED -> Text("Связь закрыта")
        }
        if (state.error.isNotBlank()) Text(state.error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
    }
}

/** QR-код текста, как его рисует zxing: 320×320, поле 2. */
internal fun qrBitmap(text: String): ImageBitmap {
    // Encodes the text as a 320×320 QR matrix with a quiet margin of 2 modules.
    val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320, mapOf(EncodeHintType.MARGIN to 2))
    val image = BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB)
    // Set modules become the dark colour and all other pixels become white.
    for (y in 0 until 320) for (x in 0 until 320) image.setRGB(x, y, if (matrix[x, y]) 0x111820 else 0xFFFFFF)
    return image.toComposeImageBitmap()
}

/** Можно ли что-то делать с чатами: связь есть и телефон подтвердил. */
internal fun chatsReady(state: LinkHost.State) = state.phase == LinkHost.Phase.CONNECTED && state.phoneConfirmed

/**
 * Tab bar plus the selected panel. The index is the position in titles, and the else branch covers
 * the last tab, LiOS.
 */
@Composable
private fun SidePanels(
    window: java.awt.Window?,
    host: LinkHost,
    state: LinkHost.State,
    clipSync: ClipboardSync,
    pick: MutableState<FilePickRequest?>,
    botToolAllowed: MutableState<Set<String>>,
    scope: CoroutineScope,
) {
    val tab = remember { mutableStateOf(0) }
    val titles = listOf("Передачи", "Медиа", "Устройства", "Боты", "LiOS")
    Row(Modifier.fillMaxWidth().background(Neon.Glass, RoundedCornerShape(10.dp))) {
        titles.forEachIndexed { i, t ->
            TextButton(onClick = { tab.value = i }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Text(t, fontSize = 13.sp, maxLines = 1, color = if (tab.value == i) Neon.Cyan else Muted)
            }
        }
    }
    Box(Modifier.fillMaxSize().padding(top = 8.dp)) {
        when (tab.value) {
            0 -> TransfersPanel(window, host, state, clipSync, pick, scope)
            1 -> DeviceMediaPanel(pick)
            2 -> DevicesPanel()
            3 -> BotPanel(botToolAllowed)
            else -> LiosTab(pick)
        }
    }
}

/** Стеклянная карточка-панель окна. */
@Composable
internal fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Neon.Glass, contentColor = Color.White,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Вопрос о действии бота: один раз, всегда или отказ. */
@Composable
private fun AskDialog(
    ask: PendingBotTool,
    host: LinkHost,
    botToolAsk: MutableState<PendingBotTool?>,
    botToolAllowed: MutableState<Set<String>>,
) {
    // optString returns the action string, which is shown in the question and used as the grant
    // key for «Всегда».
    val action = ask.payload.optString("action")
    Overlay {
        // Shows the bot's known name, or the media id when the name is blank.
        Text("«${BotToolGrants.known(ask.media).first.ifBlank { ask.media }}» просит: $action", fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dialog is cleared before the tool is applied once.
            Button(onClick = { botToolAsk.value = null; host.applyBotTool(ask.payload) }) { Text("Один раз") }
            // «Всегда» stores a grant for this media, fingerprint and action, replaces the allowed
            // set with the result, and then applies the tool.
            Button(onClick = {
                botToolAsk.value = null
                botToolAllowed.value = BotToolGrants.allow(ask.media, ask.fingerprint, action)
                host.applyBotTool(ask.payload)
            }) { Text("Всегда") }
            // Rejecting only closes the dialog. The tool is not applied.
            OutlinedButton(onClick = { botToolAsk.value = null }) { Text("Отклонить") }
        }
    }
}

/** Паспорт программы бота перед первым запуском её подписи. */
@Composable
private fun PassportDialog(
    passport: Triple<String, String, File>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
    botAppPassport: MutableState<Triple<String, String, File>?>,
) {
    val (media, title, dir) = passport
    // The fingerprint of the bundle directory is computed once per directory.
    val fp = remember(dir) { LinkBotBundle.fingerprintOf(dir) }
    Overlay {
        Text("Программа «$title»", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("Бот: $media", fontSize = 13.sp)
        Text("Подпись: $fp", fontSize = 12.sp)
        Text(dir.path, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Opening remembers the fingerprint as a known passport, hands the program to
            // botAppOpen, and closes the dialog.
            Button(onClick = {
                BotToolGrants.rememberPassport(fp)
                botAppOpen.value = passport
                botAppPassport.value = null
            }) { Text("Открыть") }
            OutlinedButton(onClick = { botAppPassport.value = null }) { Text("Отмена") }
        }
    }
}

/**
 * Centres a fixed-width card over a translucent black backdrop that covers the whole window.
 */
@Composable
private fun Overlay(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        Surface(
            Modifier.width(460.dp), shape = RoundedCornerShape(14.dp), color = Neon.GlassStrong,
            contentColor = Color.White,
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        }
    }
}

/**
 * Any exception from the transferable is treated as "no files".
 */
private fun DragAndDropEvent.hasFiles(): Boolean =
    runCatching { awtTransferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor) }.getOrDefault(false)

/** Файлы, брошенные на окно из системы: в открытый чат, без чата — на телефон. */
private fun osFileDrop(host: LinkHost) = object : DragAndDropTarget {
    override fun onDrop(event: DragAndDropEvent): Boolean {
        // A failed read gives an empty list. Entries that are not File, and files that are not
        // regular files such as directories, are dropped.
        val files = runCatching {
            (event.awtTransferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
        }.getOrDefault(emptyList()).filter(File::isFile)
        // The drop is declined when there are no regular files to send.
        if (files.isEmpty()) return false
        val chat = host.state.value.openChat
        // The open chat is read once, so all dropped files go to the same place.
        files.forEach { if (chat.isNotBlank()) host.sendToChat(it, chat, "") else host.sendFile(it) }
        return true
    }
}
