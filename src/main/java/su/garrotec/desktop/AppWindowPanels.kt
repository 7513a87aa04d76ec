/*
 * Builds the Compose panels of the main window: transfers with clipboard sync, shared device
 * media, trusted devices, the bot strip above the chat and the bot permissions list. Each panel
 * reads its data either from the parameters it is given (LinkHost.State, MutableState holders
 * owned by the caller) or from shared objects such as DeskSync, DeskDevices and BotToolGrants.
 * User actions are written back through those same holders or objects. File choices are never
 * handled here: a FilePickRequest is put into `pick`, and its callback runs later with the chosen
 * files.
 */
package su.garrotec.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Приглушённый текст окна. */
internal val Muted = Color(0xFF9AA3B8)

/** Передачи, отправка на телефон и синхронизация буфера обмена. */
@Composable
internal fun TransfersPanel(
    window: java.awt.Window?,
    host: LinkHost,
    state: LinkHost.State,
    clipSync: ClipboardSync,
    pick: MutableState<FilePickRequest?>,
    scope: CoroutineScope,
) {
    // Seeded from clipSync.enabled only on first composition; the switch then writes both this
    // state and clipSync.enabled, so a later change made elsewhere is not shown.
    val clip = remember { mutableStateOf(clipSync.enabled) }
    // Maps a transfer id to the time its "Открыть" button was pressed; it feeds the "открыт"
    // label.
    val acted = remember { FinishedLinks() }
    // Bumped after each write to `acted`, so rows that depend on `acted` recompose even if
    // FinishedLinks is not observable itself.
    val actedVersion = remember { mutableStateOf(0) }
    // Both send buttons stay disabled until chatsReady reports true for the current state.
    val ready = chatsReady(state)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(clip.value, { clip.value = it; clipSync.enabled = it })
            Text("  Синхронизировать буфер обмена", fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each picked file becomes its own host.sendFile call.
            OutlinedButton(enabled = ready, onClick = {
                pick.value = FilePickRequest("Файлы на телефон", "Отправить") { files ->
                    files.forEach { host.sendFile(it) }
                }
            }) { Text("Файлы на телефон", fontSize = 12.sp) }
            // The folder takes its name from the parent of the first picked file and its size from
            // all files: picking /a/b/x.txt (10 bytes) and /a/b/y.txt (5 bytes) gives name "b" and
            // size 15 under a fresh random id.
            OutlinedButton(enabled = ready, onClick = {
                pick.value = FilePickRequest("Папку на телефон: выберите файлы папки", "Отправить") { files ->
                    // The folder is the parent of the picked files.
                    val parent = files.first().absoluteFile.parentFile
                    val folder = LinkHost.Folder(
                        UUID.randomUUID().toString(), parent?.name.orEmpty(), files, files.sumOf { it.length() },
                    )
                    // The send runs in the caller's coroutine scope, not inside the pick callback.
                    scope.launch { sendFolder(host, folder) }
                }
            }) { Text("Папку на телефон", fontSize = 12.sp) }
        }
        // The value is dropped; the read subscribes this composable to actedVersion, so pressing
        // "Открыть" redraws the list.
        actedVersion.value
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Newest transfers are shown first; keying by id keeps each row's pointerInput and
            // state attached to its transfer as items arrive.
            items(state.items.reversed(), key = { it.id }) { item ->
                val file = item.file?.takeIf { item.done }
                Panel(
                    if (file == null) Modifier else Modifier.pointerInput(item.id) {
                        detectDragGestures(onDragStart = {
                            startSystemDrag(window, LinkTransferable(listOf(file), emptyList<String>())) {}
                        }) { change, _ -> change.consume() }
                    },
                ) {
                    Text((if (item.incoming) "↓ " else "↑ ") + item.name, maxLines = 1)
                    // Only present parts are joined, e.g. a finished, opened transfer shows "size
                    // · готово · открыт".
                    Text(
                        listOfNotNull(
                            sizeText(item.bytes),
                            "пауза".takeIf { item.paused },
                            "сохранён на диск".takeIf { item.forcedToDisk },
                            "готово".takeIf { item.done },
                            "открыт".takeIf { item.id in acted },
                        ).joinToString(" · "),
                        fontSize = 12.sp, color = Muted,
                    )
                    // A done transfer always shows a full bar, whatever its last progress value.
                    LinearProgressIndicator({ if (item.done) 1f else item.progress }, Modifier.fillMaxWidth())
                    // The time is recorded and the version bumped before the file is opened.
                    if (file != null) TextButton(onClick = {
                        acted[item.id] = System.currentTimeMillis()
                        actedVersion.value++
                        openFile(file)
                    }) { Text("Открыть") }
                }
            }
        }
    }
}

/** Медиа устройств (общая синхронизация): политика, добавление, список с действиями. */
@Composable
internal fun DeviceMediaPanel(pick: MutableState<FilePickRequest?>) {
    // Read only so that composition tracks DeskSync.version; the value itself is not used.
    DeskSync.version
    // Holds the last message from add, fetch, save or remove; when several files are added, the
    // last reply wins.
    val notice = remember { mutableStateOf("") }
    // Thumbnail cache keyed by media id; it lives only as long as this panel stays in composition.
    val thumbs = remember { mutableStateMapOf<String, ImageBitmap>() }
    val media = DeskSync.media
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (DeskSync.status.isNotBlank()) Text(DeskSync.status, fontSize = 12.sp, color = Muted)
        if (notice.value.isNotBlank()) Text(notice.value, fontSize = 13.sp, color = Neon.Cyan)
        val photo = DeskSync.photoPolicy
        val video = DeskSync.videoPolicy
        val document = DeskSync.documentPolicy
        // Each row passes the other two current policies through unchanged, so one chip click
        // sends all three values.
        PolicyRow("Фото", photo) { DeskSync.setMediaPolicy(it, video, document) }
        PolicyRow("Видео", video) { DeskSync.setMediaPolicy(photo, it, document) }
        PolicyRow("Документы", document) { DeskSync.setMediaPolicy(photo, video, it) }
        // The callback shows the returned text, or "Добавлено" when it returns null.
        Button(onClick = {
            pick.value = FilePickRequest("Добавить в медиа устройств") { files ->
                files.forEach { f -> DeskSync.mediaAdd(f) { notice.value = it ?: "Добавлено" } }
            }
        }) { Text("Добавить") }
        LazyColumn(Modifier.fillMaxSize()) {
            // The key and content type come from dedicated objects built over the current media
            // list.
            items(
                count = media.size,
                key = DeviceMediaItemKey({ it.id }, media),
                contentType = DeviceMediaItemContentType(DeviceMediaNoContentType, media),
            ) { i ->
                val item = media[i]
                // The item scope is captured so the save action can use it.
                val row = this
                // The thumbnail is requested once per media id, not on every recomposition.
                LaunchedEffect(item.id) { requestDeviceThumb(item, thumbs) }
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The image appears only after the thumbnail for this id has landed in
                    // `thumbs`.
                    thumbs[item.id]?.let { Image(it, item.ref.name, Modifier.size(40.dp)) }
                    Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        Text(item.ref.name, maxLines = 1, fontSize = 13.sp)
                        Text(item.kind.name.lowercase(), fontSize = 11.sp, color = Muted)
                    }
                    TextButton(onClick = DeviceMediaFetchAction(item, notice)) {
                        Text("Скачать сюда", fontSize = 11.sp)
                    }
                    TextButton(onClick = DeviceMediaSaveAction(item, row, notice)) {
                        Text("Сохранить", fontSize = 11.sp)
                    }
                    TextButton(onClick = DeviceMediaRemoveAction(item, notice)) { Text("Убрать", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * Shows two chips; exactly one is selected for "all" or "manual", and neither is selected for any
 * other value.
 */
@Composable
private fun PolicyRow(label: String, value: String, set: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, Modifier.width(90.dp), fontSize = 13.sp)
        FilterChip(value == "all", { set("all") }, label = { Text("все", fontSize = 12.sp) })
        FilterChip(value == "manual", { set("manual") }, label = { Text("вручную", fontSize = 12.sp) })
    }
}

/** Доверенные устройства и ключ этого компьютера. */
@Composable
internal fun DevicesPanel() {
    // Read only so that composition tracks DeskDevices.version.
    DeskDevices.version
    val notice = remember { mutableStateOf("") }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Panel {
            Text("Этот компьютер", fontWeight = FontWeight.SemiBold)
            Text("id: ${DeskDevices.id}", fontSize = 12.sp)
            Text("отпечаток: ${DeskDevices.fingerprint}", fontSize = 12.sp)
            Text("система: ${DeskDevices.platform}", fontSize = 12.sp)
            Text("хранение: ${DeskDevices.protection}; ключ: ${DeskDevices.keyProtection}", fontSize = 12.sp)
            // Enabled only while a hardware holder is reported; the notice shows the result's
            // text, or "не удалось" when the call returns null.
            Button(enabled = DeskDevices.hardwareAvailable != null, onClick = {
                notice.value = DeskDevices.moveKeyToHardware()?.toString() ?: "не удалось"
            }) { Text("Перенести ключ в аппаратный носитель", fontSize = 12.sp) }
            if (notice.value.isNotBlank()) Text(notice.value, fontSize = 12.sp, color = Neon.Cyan)
        }
        // Revoke is disabled once revokedAt is set; forget stays available for every device.
        DeskDevices.devices().forEach { d ->
            Panel {
                Text(d.name, fontWeight = FontWeight.SemiBold)
                Text(d.id, fontSize = 11.sp, color = Muted)
                if (d.revokedAt != null) Text("отозвано", fontSize = 12.sp, color = Neon.Pink)
                Row {
                    TextButton(enabled = d.revokedAt == null, onClick = { DeskDevices.revoke(d.id) }) {
                        Text("Отозвать")
                    }
                    TextButton(onClick = { DeskDevices.forget(d.id) }) { Text("Забыть") }
                }
            }
        }
    }
}

/** Полоса бота над чатом: заметка, работа, ожидание программы, открытая программа и журнал. */
@Composable
internal fun BotStrip(
    state: LinkHost.State,
    botAppWaiting: MutableState<Pair<String, String>?>,
    botAppJournal: MutableState<Boolean>,
    botToolNotice: MutableState<String>,
    botToolLink: MutableState<String>,
    botAppOpen: MutableState<Triple<String, String, File>?>,
) {
    // The first value is the awaited app's media id and the second is the program title shown to
    // the user.
    val waiting = botAppWaiting.value
    if (botToolNotice.value.isNotBlank()) Panel { Text(botToolNotice.value, color = Neon.Cyan) }
    // The card appears only while a link is set; it counts as busy while an app is awaited, and
    // dismissing it clears the link.
    if (botToolLink.value.isNotBlank()) {
        BotStatusCard(
            BotUiState(
                waiting?.first.orEmpty(), waiting?.second ?: "Бот", botToolNotice.value, botToolLink.value,
                busy = waiting != null,
            ),
        ) { botToolLink.value = "" }
    }
    if (waiting != null) Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Жду программу «${waiting.second}» с телефона", Modifier.weight(1f))
            TextButton(onClick = { botAppWaiting.value = null }) { Text("Отмена") }
        }
    }
    // Only the title is used; the id and directory are ignored here.
    botAppOpen.value?.let { (_, title, _) ->
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Программа «$title» открыта", Modifier.weight(1f))
                // Toggles the shared journal flag, which controls the panel below.
                TextButton(onClick = { botAppJournal.value = !botAppJournal.value }) { Text("Журнал") }
                TextButton(onClick = { botAppOpen.value = null }) { Text("Закрыть") }
            }
        }
    }
    if (botAppJournal.value) Panel {
        // Remembered so one formatter serves every recomposition of the journal.
        val time = remember { SimpleDateFormat("HH:mm:ss") }
        // Only messages that the chat hides are listed, at most the last 30.
        val lines = state.messages.filter { hiddenInChat(it.text) }.takeLast(30)
        if (lines.isEmpty()) Text("журнал пуст", fontSize = 12.sp, color = Muted)
        lines.forEach { m ->
            val arrow = if (m.mine) "→" else "←"
            // Each entry is cut to 200 characters and shown in at most 3 lines.
            Text("$arrow ${time.format(Date(m.time))} ${m.text.take(200)}", fontSize = 11.sp, maxLines = 3)
        }
    }
}

/** Разрешения ботов с отзывом. */
@Composable
internal fun BotPanel(botToolAllowed: MutableState<Set<String>>) {
    val grants = botToolAllowed.value
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The list of media is derived from the granted set; an empty result shows the placeholder
        // text.
        val media = BotToolGrants.media(grants)
        if (media.isEmpty()) Text("Ботам ничего не разрешено", fontSize = 13.sp, color = Muted)
        media.forEach { m ->
            val known = BotToolGrants.known(m)
            val view = BotGrantView(m, known.first, known.second, BotToolGrants.actions(grants, m, known.second))
            Panel {
                Text(view.title.ifBlank { view.media }, fontWeight = FontWeight.SemiBold)
                // Only the first 16 characters of the signature fingerprint are shown.
                Text("подпись ${view.fingerprint.take(16)}…", fontSize = 11.sp, color = Muted)
                Text("разрешено: ${view.actions.joinToString()}", fontSize = 12.sp)
                // The whole granted set is replaced by whatever revoke returns.
                TextButton(onClick = { botToolAllowed.value = BotToolGrants.revoke(m) }) { Text("Отозвать") }
            }
        }
    }
}
