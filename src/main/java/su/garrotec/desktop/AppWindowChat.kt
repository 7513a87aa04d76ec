/*
 * Builds the chat half of the main window: the chat list with folder chips and pins, the open
 * chat's message feed, attachments with an audio player, LiOS app entries, and the composer. A
 * Ctrl-click selects a message, and dragging a bubble moves either the selection or that one
 * message. The shared WindowDrag object tracks the drag, and ChatRows holds each chat row's window
 * bounds so a pointer position can be turned into a target chat. A drag that leaves the window
 * while some files are ready is handed to a system drag instead. Most drawing reads the
 * LinkHost.State passed in by the caller, and every action goes back through LinkHost methods.
 */
package su.garrotec.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.onClick
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.jetbrains.skia.Image as SkiaImage
import su.garrotec.desktop.lios.DesktopChatNet
import su.garrotec.desktop.lios.LiosDesktop
import su.garrotec.desktop.lios.LaunchDispatch
import su.garrotec.desktop.lios.loadInstalledApps
import su.garrotec.lios.Capability
import su.garrotec.ui.botui.BotAppProtocol
import su.garrotec.ui.botui.botUiPreview
import su.garrotec.ui.botui.parseColor

/** Палитра окна из неоновых цветов. */
internal val WindowTone = ChannelTone(
    worldBg = Neon.SkyBottom,
    heroTop = Neon.SkyTop,
    heroBottom = Neon.SkyMid,
    cardBg = Neon.Glass,
    accent = Neon.Cyan,
    accentBright = Neon.Pink,
    reactionBg = Neon.Violet.copy(alpha = 0.45f),
)

/** Перетаскивание сообщений окна (одно на окно) и места строк чатов под ним. */
internal val WindowDrag = DragVisual()
/**
 * Keyed by chat pk. Each row in ChatList fills it from onGloballyPositioned and removes its entry
 * on disposal, so a window-space point can be matched to the row under it. Both the drop target in
 * ChatList and the in-window drag in pointerInputDrag look chats up here.
 */
internal val ChatRows: SnapshotStateMap<String, Rect> = mutableStateMapOf()

/** Служебные посылки и трафик программ бота в ленте не показываются, только в журнале. */
internal fun hiddenInChat(text: String) = isBotServicePayload(text) || BotAppProtocol.isProtocol(text)

/**
 * Пересылает в чат [target] готовые файлы сообщений [ids]: файл передачи или, если его нет на
 * диске, собранный заново. Пересылаются только файлы.
 */
internal fun forwardMessages(host: LinkHost, ids: List<String>, target: String) {
    // A blank target is what the in-window drag records when the pointer is over no chat row,
    // because it stores orEmpty(). In that case nothing is sent.
    if (target.isBlank()) return
    // Reads the transfer list once, so every id is checked against the same snapshot.
    val items = host.state.value.items
    ids.forEach { id ->
        val item = items.lastOrNull { it.forId == id && it.done } ?: return@forEach
        // If the stored file is missing or is not a regular file, host.materialize is asked for
        // one. If that also gives null, the message is skipped.
        val file = item.file?.takeIf(File::isFile) ?: host.materialize(item.id) ?: return@forEach
        // Forwarded files go out with an empty caption.
        host.sendToChat(file, target, "")
    }
}

/** Сколько из [ids] уже имеют готовый файл. */
private fun readyFiles(state: LinkHost.State, ids: List<String>) =
    ids.count { id -> state.items.any { it.forId == id && it.done } }

/** Список чатов: закреплённые первыми, папки, перетаскивание сообщений на строку. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatList(host: LinkHost, state: LinkHost.State) {
    // An empty folder name is the «Все» chip and turns the folder filter off.
    val folder = remember { mutableStateOf("") }
    // The chips are the distinct folder names assigned to chats, sorted alphabetically.
    val folders = DeskSync.folderOf.values.distinct().sorted()
    val pinned = DeskSync.pinned
    // Pinned chats sort by their index in the pinned list. Unpinned chats get Int.MAX_VALUE and,
    // because sortedBy is stable, keep their original order after the pinned ones. For example,
    // pinned [b, a] and chats [a, c, b] give b, a, c.
    val chats = state.chats
        .filter { folder.value.isEmpty() || DeskSync.folderOf[it.pk] == folder.value }
        .sortedBy { pinned.indexOf(it.pk).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    // The screen density is handed to dropPoint when a drop event is turned into a point.
    val density = LocalDensity.current.density
    val drop = remember(host) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                // The message ids are read before the drop point, so a drop of ids at an unknown
                // point still returns false.
                val ids = messageIdsFrom(event)
                val at = dropPoint(event, density) ?: return false
                // The drop point is tested against the row rectangles that each row recorded with
                // boundsInWindow. The first row that contains it becomes the target.
                val target = ChatRows.entries.firstOrNull { it.value.contains(at) }?.key ?: return false
                forwardMessages(host, ids, target)
                // Reports the drop as accepted only when the event carried message ids.
                return ids.isNotEmpty()
            }
        }
    }
    Panel(Modifier.fillMaxSize()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The leading empty entry is the «Все» chip, followed by one chip per folder.
            items(listOf("") + folders) { f ->
                val label = f.ifEmpty { "Все" }
                FilterChip(folder.value == f, { folder.value = f }, label = { Text(label, fontSize = 12.sp) })
            }
        }
        // This list accepts a drag-and-drop only when the event carries message ids, so file drops
        // from the system are left to other targets.
        LazyColumn(
            Modifier.fillMaxSize()
                .dragAndDropTarget(shouldStartDragAndDrop = { messageIdsFrom(it).isNotEmpty() }, target = drop),
        ) {
            items(chats, key = { it.pk }) { chat ->
                DisposableEffect(chat.pk) { onDispose { ChatRows.remove(chat.pk) } }
                val open = chat.pk == state.openChat
                // True while an in-window drag hovers over this row. In the background choice
                // below, the drag highlight takes precedence over the open-chat highlight.
                val target = WindowDrag.active && WindowDrag.target == chat.pk
                val isPinned = chat.pk in pinned
                Row(
                    Modifier.fillMaxWidth()
                        .onGloballyPositioned { ChatRows[chat.pk] = it.boundsInWindow() }
                        .background(
                            when {
                                target -> Neon.Cyan.copy(alpha = 0.3f)
                                open -> Neon.Violet.copy(alpha = 0.3f)
                                else -> Color.Transparent
                            },
                            RoundedCornerShape(8.dp),
                        )
                        .clickable(enabled = chatsReady(state)) { host.openChat(chat.pk) }
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(8.dp).background(if (chat.online) Neon.Online else Color.Gray, CircleShape))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(chat.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            if (chat.isBot) Text(
                                " бот ",
                                Modifier.padding(start = 4.dp).background(Neon.Violet, RoundedCornerShape(4.dp)),
                                fontSize = 10.sp,
                            )
                        }
                        // Service payloads and bot-app protocol text are hidden from the preview
                        // line. For any other text, a bot card shows its title, then the bot UI
                        // preview is tried, and otherwise the raw text is shown.
                        val last = chat.lastMessage.takeUnless(::hiddenInChat).orEmpty()
                        if (last.isNotBlank()) {
                            val line = parseBotCard(last)?.title ?: botUiPreview(last) ?: last
                            Text(line, fontSize = 12.sp, maxLines = 1, color = Muted)
                        }
                    }
                    // The star toggles the pin: a filled star unpins the chat, and an empty star
                    // pins it.
                    Text(
                        if (isPinned) "★" else "☆",
                        Modifier.clickable { DeskSync.setPinned(chat.pk, !isPinned) }.padding(4.dp),
                        color = if (isPinned) Neon.Pink else Color.Gray,
                    )
                }
            }
        }
    }
}

/** Открытый чат: сообщения, приложения LiOS в чате и строка ввода. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatView(
    window: java.awt.Window?,
    host: LinkHost,
    state: LinkHost.State,
    pick: MutableState<FilePickRequest?>,
    botAppWaiting: MutableState<Pair<String, String>?>,
) {
    // A blank openChat means no chat is selected. The placeholder text depends on whether chats
    // are usable yet.
    val pk = state.openChat
    if (pk.isBlank()) {
        Panel { Text(if (chatsReady(state)) "Выберите чат слева" else "Подключите телефон") }
        return
    }
    // Can be null when the open pk is not in the chat list. The header then falls back to showing
    // the pk itself.
    val chat = state.chats.firstOrNull { it.pk == pk }
    // The selection survives recomposition. The effect keyed on pk clears it whenever another chat
    // is opened.
    val selection = remember { MessageSelection() }
    LaunchedEffect(pk) { selection.clear() }
    // Each time the message list changes, ids that are no longer present are dropped from the
    // selection.
    LaunchedEffect(state.messages) { selection.keepOnly(state.messages.map { it.id }.toSet()) }
    // Holds the window-space bounds of each bubble, written by MessageBubble. It is used to place
    // a burst over the bubble that caused it.
    val bubbles = remember { mutableStateMapOf<String, Rect>() }
    // Arrivals is recreated per chat, so its record of seen ids starts fresh each time a chat
    // opens.
    val arrivals = remember(pk) { Arrivals() }
    val shots = remember { mutableStateListOf<BurstShot>() }
    var nextShot by remember { mutableStateOf(0L) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    var areaSize by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(state.messages) {
        // The history that fills an opened chat primes Arrivals; only later media bursts.
        if (state.messages.isEmpty()) return@LaunchedEffect
        // Called before the sheet check, so Arrivals keeps recording seen ids even when no burst
        // sheet is loaded.
        val fresh = arrivals.newcomers(state.messages)
        if (MediaBurst.sheet == null) return@LaunchedEffect
        // Only newcomers that have media or a kind other than "text" get a burst. The position is
        // the bubble centre minus the Box origin, which makes it local to the Box. For example, a
        // bubble centre of (500, 300) with an origin of (300, 40) gives (200, 260). A bubble not
        // yet laid out uses the centre of the area instead.
        state.messages.filter { it.id in fresh && (it.hasMedia || it.kind != "text") }.forEach { m ->
            val at = bubbles[m.id]?.center?.minus(origin) ?: Offset(areaSize.width / 2f, areaSize.height / 2f)
            // nextShot gives each shot a unique id, which the key() call below relies on.
            shots += BurstShot(nextShot++, at, MediaBurst.tint(m.kind))
        }
    }
    val list = rememberLazyListState()
    // Keyed on the chat and the message count. It jumps to the newest item when a chat opens or
    // messages are added or removed, but not when messages change in place.
    LaunchedEffect(pk, state.messages.size) {
        if (state.messages.isNotEmpty()) list.scrollToItem(state.messages.size - 1)
    }

    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { origin = it.positionInWindow(); areaSize = it.size }
            .onPreviewKeyEvent {
                // Esc is consumed only while something is selected. Otherwise the key event passes
                // through unchanged.
                val esc = it.key == Key.Escape && it.type == KeyEventType.KeyDown && selection.ids.isNotEmpty()
                if (esc) selection.clear()
                esc
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            Panel {
                Text(chat?.name ?: pk, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                if (selection.ids.isNotEmpty()) {
                    val n = selection.ids.size
                    Text("Выделено: $n — перетащите на чат или за окно; Esc — снять", fontSize = 12.sp)
                }
                ChatApps(host, pk)
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp),
                state = list,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Hidden service and protocol messages are filtered out here, and items are keyed
                // by message id.
                items(state.messages.filter { !hiddenInChat(it.text) }, key = { it.id }) { m ->
                    MessageBubble(window, host, state, m, selection, bubbles, botAppWaiting)
                }
            }
            Composer(host, pk, pick)
        }
        // Iterates a copy because each sprite's callback removes its shot from the list.
        // key(shot.id) keeps each sprite's animation attached to its own shot when other shots
        // disappear.
        shots.toList().forEach { shot -> key(shot.id) { BurstSprite(shot) { shots.remove(shot) } } }
    }
}

/** Кадр вспышки: 24 кадра по 33 мс из листа MediaBurst, тонированные цветом вложения. */
@Composable
private fun BurstSprite(shot: BurstShot, done: () -> Unit) {
    // Without a loaded sheet, nothing is drawn.
    val sheet = MediaBurst.sheet ?: return
    val t = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // Animates the elapsed time in milliseconds linearly up to FRAMES × 33. When the animation
        // finishes, done removes the shot.
        t.animateTo(MediaBurst.FRAMES * 33f, tween(MediaBurst.FRAMES * 33, easing = LinearEasing))
        done()
    }
    Canvas(Modifier.fillMaxSize().testTag("burst")) {
        // Turns elapsed milliseconds into a frame index, clamped to the last frame. For example,
        // 100 ms gives frame 3.
        val f = (t.value / 33f).toInt().coerceIn(0, MediaBurst.FRAMES - 1)
        val tile = MediaBurst.TILE
        drawImage(
            sheet,
            srcOffset = IntOffset(f % MediaBurst.COLUMNS * tile, f / MediaBurst.COLUMNS * tile),
            srcSize = IntSize(tile, tile),
            dstOffset = IntOffset((shot.at.x - tile / 2f).roundToInt(), (shot.at.y - tile / 2f).roundToInt()),
            dstSize = IntSize(tile, tile),
            colorFilter = ColorFilter.tint(shot.tint, BlendMode.Modulate),
        )
    }
}

/**
 * Draws one message bubble. Mine sits on the right, the peer's on the left, and a selected bubble
 * uses a flat reaction colour. The content is a bot card, a bot UI preview, an attachment or plain
 * text, followed by the time. Ctrl-click toggles the selection, and dragging starts
 * pointerInputDrag.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    window: java.awt.Window?,
    host: LinkHost,
    state: LinkHost.State,
    m: LinkHost.ChatMessage,
    selection: MessageSelection,
    bubbles: SnapshotStateMap<String, Rect>,
    botAppWaiting: MutableState<Pair<String, String>?>,
) {
    val shape = RoundedCornerShape(12.dp)
    val fill = if (m.id in selection) SolidColor(WindowTone.reactionBg)
    else if (m.mine) Brush.verticalGradient(listOf(Neon.MineTop, Neon.MineBottom))
    else Brush.verticalGradient(listOf(Neon.PeerTop, Neon.PeerBottom))
    // The bounds are kept in state, so the drag code reads the bubble's latest layout through the
    // lambda.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            Modifier.widthIn(max = 460.dp)
                .onGloballyPositioned { bounds = it.boundsInWindow(); bubbles[m.id] = bounds }
                .background(fill, shape)
                .border(1.dp, Brush.linearGradient(Neon.Edge), shape)
                .onClick(keyboardModifiers = { isCtrlPressed }) { selection.toggle(m.id) }
                .pointerInputDrag(window, host, m, selection) { bounds }
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The bot UI preview is computed only when the text does not parse as a bot card.
            val card = parseBotCard(m.text)
            val preview = if (card == null) botUiPreview(m.text) else null
            // Order of precedence: bot card, then bot UI preview, then attachment (media, or any
            // kind other than text), then plain text.
            when {
                card != null -> BotCardView(card) { button ->
                    host.sendText(state.openChat, buildBotButtonClick(button))
                    // For a web_app button, the media id is the payload without its "OPEN_APP:"
                    // prefix. The media id and a title (the card title, or the button label if the
                    // title is blank) are stored as the pending bot app, and then its bundle is
                    // requested.
                    if (button.action == "web_app") {
                        val media = button.payload.removePrefix("OPEN_APP:")
                        botAppWaiting.value = media to card.title.ifBlank { button.label }
                        host.requestBotBundle(media)
                    }
                }
                preview != null -> Text(preview)
                m.hasMedia || m.kind != "text" -> MediaContent(host, state, m)
                else -> Text(m.text)
            }
            // The time is treated as epoch milliseconds and shown as hours and minutes in the
            // default time zone.
            Text(SimpleDateFormat("HH:mm").format(Date(m.time)), fontSize = 10.sp, color = Muted)
        }
    }
}

/** Перетаскивание пузыря или выделения: на строку чата или за окно с готовыми файлами. */
private fun Modifier.pointerInputDrag(
    window: java.awt.Window?,
    host: LinkHost,
    m: LinkHost.ChatMessage,
    selection: MessageSelection,
    bounds: () -> Rect,
): Modifier = this.then(
    Modifier.pointerInput(m.id) {
        // Becomes true once the drag has been handed to a system drag. After that, later moves and
        // the end handler leave WindowDrag alone.
        var left = false
        detectDragGestures(
            onDragStart = { at ->
                left = false
                val ids = if (m.id in selection && selection.ids.isNotEmpty()) selection.ids.toList() else listOf(m.id)
                WindowDrag.begin(ids, readyFiles(host.state.value, ids), bounds().topLeft + at)
            },
            onDrag = { change, amount ->
                change.consume()
                if (left) return@detectDragGestures
                val at = WindowDrag.pointer + amount
                val size = window?.let { w -> Offset(w.width.toFloat() * density, w.height.toFloat() * density) }
                val outside = size != null && (at.x < 0 || at.y < 0 || at.x > size.x || at.y > size.y)
                if (outside && WindowDrag.readyFiles > 0) {
                    left = true
                    val ids = WindowDrag.ids
                    // Collects files the same way forwardMessages does, skipping messages whose
                    // file cannot be produced.
                    val items = host.state.value.items.filter { it.forId in ids && it.done }
                    val files = items.mapNotNull { it.file?.takeIf(File::isFile) ?: host.materialize(it.id) }
                    // WindowDrag.leave is called before the system drag starts, and WindowDrag.end
                    // is passed to startSystemDrag as its callback.
                    WindowDrag.leave()
                    startSystemDrag(window, LinkTransferable(files, ids)) { WindowDrag.end() }
                } else {
                    // The target is the first chat row under the pointer, or an empty string when
                    // there is none.
                    WindowDrag.move(at, ChatRows.entries.firstOrNull { it.value.contains(at) }?.key.orEmpty())
                }
            },
            onDragEnd = {
                if (!left) {
                    // Releasing inside the window forwards the dragged messages to the target
                    // chat. A blank target sends nothing.
                    forwardMessages(host, WindowDrag.ids, WindowDrag.target)
                    WindowDrag.end()
                }
            },
            onDragCancel = { if (!left) WindowDrag.end() },
        )
    },
)

/** Надпись у курсора, пока сообщения перетаскиваются по окну. */
@Composable
internal fun DragOverlay() {
    // The label is shown only during a drag that is still inside the window.
    if (!WindowDrag.active || !WindowDrag.inside) return
    val p = WindowDrag.pointer
    // The label is offset 14 by 10 pixels from the pointer.
    Text(
        "${WindowDrag.ids.size} сообщ., ${WindowDrag.readyFiles} файлов",
        Modifier.offset { IntOffset(p.x.roundToInt() + 14, p.y.roundToInt() + 10) }
            .background(Neon.GlassStrong, RoundedCornerShape(8.dp)).padding(8.dp),
        color = Color.White,
        fontSize = 12.sp,
    )
}

/** Карточка бота с кнопками в заданное число колонок. */
@Composable
internal fun BotCardView(card: BotCardContent, onClick: (BotCardButton) -> Unit) {
    // The card's border and title use its accent colour.
    val tint = parseColor(card.accent, accent)
    Column(
        Modifier.border(1.dp, tint, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (card.title.isNotBlank()) Text(card.title, fontWeight = FontWeight.SemiBold, color = tint)
        if (card.body.isNotBlank()) Text(card.body, fontSize = 13.sp)
        // The column count is clamped to at least 1 so chunked always gets a valid size. For
        // example, 5 buttons with 2 columns give rows of 2, 2 and 1.
        card.buttons.chunked(card.columns.coerceAtLeast(1)).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { b ->
                    val color = parseColor(b.color, accent)
                    // weight(1f) splits each row evenly, so a shorter last row gets wider buttons.
                    Column(Modifier.weight(1f)) {
                        // A primary button is filled with its colour. Any other button is
                        // outlined, with its text in that colour.
                        if (b.primary) {
                            val colors = ButtonDefaults.buttonColors(containerColor = color)
                            Button(onClick = { onClick(b) }, colors = colors) {
                                Text(b.label)
                            }
                        } else {
                            OutlinedButton(onClick = { onClick(b) }) { Text(b.label, color = color) }
                        }
                        if (b.hint.isNotBlank()) Text(b.hint, fontSize = 11.sp, color = Muted)
                    }
                }
            }
        }
    }
}

/** Вложение: превью, «Открыть», ход загрузки и плеер для голоса и аудио. */
@Composable
private fun MediaContent(host: LinkHost, state: LinkHost.State, m: LinkHost.ChatMessage) {
    // The most recent transfer for this message, or null if there is none.
    val item = state.items.lastOrNull { it.forId == m.id }
    val bytes = state.previews[m.id]
    // Requests a preview once per message, and only if the current host state does not already
    // hold one.
    LaunchedEffect(m.id) { if (m.id !in host.state.value.previews) host.requestPreview(m.id) }
    if (bytes != null) {
        val image = remember(bytes) {
            // Empty preview bytes, or bytes that fail to decode, both lead to the «нет превью»
            // text.
            if (bytes.isEmpty()) null
            else runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
        }
        if (image != null) Image(image, "превью", Modifier.heightIn(max = 220.dp))
        else Text("нет превью", fontSize = 12.sp, color = Muted)
    }
    if (m.text.isNotBlank()) Text(m.text)
    // The player row is shown only for voice and audio messages.
    if (m.kind == "voice" || m.kind == "audio") AudioRow(host, m, item)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // «Открыть» starts preparing the attachment. The spinner shows while the message is being
        // prepared or opened.
        TextButton(onClick = { host.prepareAttachment(m.id) }) { Text("Открыть") }
        if (m.id in state.preparing || m.id in state.opening) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        }
    }
    // The progress bar shows only while a transfer exists and is not finished.
    if (item != null && !item.done) LinearProgressIndicator({ item.progress }, Modifier.width(200.dp))
    // An error for this message from a failed open is shown in red.
    state.openFailed[m.id]?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 12.sp) }
}

/** Голос и аудио: играть/пауза, перемотка, исполнитель и ошибка плеера. */
@Composable
private fun AudioRow(host: LinkHost, m: LinkHost.ChatMessage, item: LinkHost.Transfer?) {
    val audio by LinkAudio.state.collectAsState()
    // Playback controls act only when the shared player's current id is this message.
    val mine = audio.id == m.id
    val duration = m.durationSec.toFloat()
    // A file still downloading starts playing once its transfer is done.
    val waiting = remember { FinishedLinks() }
    // The file counts only once its transfer is finished.
    val file = item?.file?.takeIf { item.done }
    LaunchedEffect(file) {
        // Starts playback when the file appears, but only if play had been pressed earlier.
        // Removing the entry makes this happen once.
        if (file != null && waiting.remove(m.id) != null) LinkAudio.toggle(m.id, file, duration)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // With the file present, play is toggled directly. Without it, the message is marked as
        // waiting, the player is told to wait, and the attachment is prepared without being
        // opened.
        TextButton(onClick = {
            if (file != null) LinkAudio.toggle(m.id, file, duration)
            else {
                waiting[m.id] = System.currentTimeMillis()
                LinkAudio.waitFor(m.id, duration)
                host.prepareAttachment(m.id, open = false)
            }
        }) { Text(if (mine && audio.playing) "❚❚" else "▶") }
        // Uses the player's duration once it is known, and otherwise the duration stored in the
        // message.
        val total = if (mine && audio.duration > 0f) audio.duration else duration
        // The slider shows position divided by total, clamped to 0..1. Other messages show 0, and
        // seeking works only on the current track.
        Slider(
            if (mine && total > 0f) (audio.position / total).coerceIn(0f, 1f) else 0f,
            { if (mine) LinkAudio.seek(it) },
            Modifier.width(180.dp),
        )
        if (mine && audio.loading) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
    }
    if (m.artist.isNotBlank()) Text(m.artist, fontSize = 12.sp)
    if (mine && audio.error.isNotBlank()) Text(audio.error, fontSize = 12.sp, color = Color(0xFFFF6B6B))
}

/** Приглашения в приложения LiOS и «Открыть приложение здесь». */
@Composable
private fun ChatApps(host: LinkHost, pk: String) {
    // Each invite for this chat can be accepted only if the app is installed. Dismissing works
    // either way.
    DesktopChatNet.invitesFor(pk).forEach { invite ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${invite.icon} ${invite.name} — приглашение", Modifier.weight(1f), fontSize = 13.sp)
            if (invite.known) TextButton(onClick = { DesktopChatNet.accept(invite) }) { Text("Принять") }
            else Text("приложение не установлено", fontSize = 12.sp, color = Muted)
            TextButton(onClick = { DesktopChatNet.dismiss(invite) }) { Text("Отклонить") }
        }
    }
    val open = remember { mutableStateOf(false) }
    TextButton(onClick = { open.value = !open.value }) { Text("Открыть приложение здесь") }
    if (open.value) {
        // An installed app is listed if its manifest requests any one of these three capabilities.
        val wanted = setOf(Capability.CHAT_SEND, Capability.CHAT_READ_CURRENT, Capability.NETWORK_SESSION)
        // The app list is reloaded only when LiosDesktop.registryVersion changes.
        val apps = remember(LiosDesktop.registryVersion) {
            loadInstalledApps().filter { app -> app.manifest.permissions.any { it in wanted } }
        }
        // The port is null unless the phone is connected and this chat is known to it. In that
        // case the launch buttons are disabled.
        val port = chatPortHandler(host)(pk)
        if (apps.isEmpty()) Text("нет приложений для чата", fontSize = 12.sp)
        apps.forEach { app ->
            TextButton(
                enabled = port != null,
                onClick = { open.value = false; LiosDesktop.launch(app, LaunchDispatch, chat = port) },
            ) {
                Text(app.manifest.name)
            }
        }
    }
}

/** Строка ввода: черновик чата, Enter — отправить, «Файлы» — файлы с подписью. */
@Composable
private fun Composer(host: LinkHost, pk: String, pick: MutableState<FilePickRequest?>) {
    // key(pk) gives each chat its own remembered block. Switching chats disposes the old block,
    // which saves its draft through onDispose, and loads the new chat's draft.
    key(pk) {
        val text = remember { mutableStateOf(DeskSync.draft(pk)) }
        // Holds the last draft written to DeskSync, so save() skips writes that would not change
        // anything.
        val saved = remember { mutableStateOf(text.value) }
        fun save() { if (saved.value != text.value) { saved.value = text.value; DeskSync.setDraft(pk, text.value) } }
        // The draft is saved half a second after the last key, and when the chat changes.
        LaunchedEffect(text.value) { delay(500); save() }
        DisposableEffect(Unit) { onDispose { save() } }
        fun send() {
            val t = text.value.trim()
            // Sends only trimmed text of 1 to 16000 characters. The field is cleared only when
            // sendText returns true, so a refused send keeps the text.
            if (t.length in 1..16000 && host.sendText(pk, t)) {
                text.value = ""
                save()
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(onClick = {
                pick.value = FilePickRequest("Файлы в чат", "Отправить") { files ->
                    // The composer text is the caption of the first file only.
                    files.forEachIndexed { i, f -> host.sendToChat(f, pk, if (i == 0) text.value.trim() else "") }
                    // The text and draft are cleared after handing the files to sendToChat.
                    text.value = ""
                    save()
                }
            }) { Text("Файлы") }
            OutlinedTextField(
                text.value, { text.value = it },
                Modifier.weight(1f).onPreviewKeyEvent {
                    // Plain Enter sends and is consumed. Shift+Enter and other keys reach the
                    // field normally.
                    val enter = it.key == Key.Enter && it.type == KeyEventType.KeyDown && !it.isShiftPressed
                    if (enter) send()
                    enter
                },
                placeholder = { Text("Сообщение") },
                maxLines = 5,
            )
            // The ready flag only changes how the button looks. A click still goes through send(),
            // which runs the same checks.
            SendButton(text.value.isNotBlank()) { send() }
        }
    }
}

/** Кнопка отправки: письмо и стрелка из SendPaths; с текстом стрелка крупнее и светится. */
@Composable
private fun SendButton(ready: Boolean, onClick: () -> Unit) {
    // With text present, the arrow target is a scale of 1.15 and a glow of 1. Otherwise
    // ArrowHint.Still is used.
    val hint = if (ready) ArrowHint(1.15f, 1f) else ArrowHint.Still
    val grow by animateFloatAsState(hint.grow)
    val glow by animateFloatAsState(hint.glow)
    Canvas(Modifier.size(44.dp).clickable(onClick = onClick)) {
        // The paths are built for the current canvas size.
        val p = SendPaths(size.minDimension)
        scale(grow) {
            // A halo is drawn only while glow is above 0. Its alpha is 0.35 × glow and its radius
            // is 26 × p.s.
            if (glow > 0f) {
                val colors = listOf(Neon.Cyan.copy(alpha = 0.35f * glow), Color.Transparent)
                val halo = Brush.radialGradient(colors, p.letterGlow, 26f * p.s)
                drawCircle(halo, 26f * p.s, p.letterGlow)
            }
            // Drawing order: letter outline, star, arrow shaft, then arrow head, so the arrow lies
            // on top.
            drawPath(p.letter, p.letterBrush, style = p.letterStroke)
            drawPath(p.star, Color.White)
            drawPath(p.shaft, p.arrowBrush, style = p.shaftStroke)
            drawPath(p.head, p.arrowBrush)
        }
    }
}
