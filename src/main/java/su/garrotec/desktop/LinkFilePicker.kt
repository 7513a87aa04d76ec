/*
 * Draws a file chooser inside the window, over the app, and hands the chosen files to the
 * request's callback. LinkFilePicker shows it while the pick state holds a request, and keys the
 * panel on that request so each new request starts clean. PickerPanel keeps all browsing state in
 * remembered state: folder, back history, path and search text, kind filter, hidden toggle,
 * selection and error. It lists the folder on the IO dispatcher. navigate and toggle are the
 * shared steps for moving between folders and changing the selection, and both do nothing once the
 * closing flag is raised by the confirm button.
 */
package su.garrotec.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.spacedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Переход в папку [target]; текущая уходит в историю. Пока окно закрывается — ничего. */
internal fun navigate(
    history: SnapshotStateList<File>,
    closing: MutableState<Boolean>,
    directory: MutableState<File?>,
    path: MutableState<String>,
    query: MutableState<String>,
    target: File,
) {
    // A target that is not a directory, such as a mistyped path, changes nothing, and the typed
    // path text stays as it is.
    if (closing.value || !target.isDirectory) return
    // The folder being left goes onto the back stack. A null current folder pushes nothing.
    directory.value?.let { history.add(it) }
    directory.value = target
    path.value = target.path
    // The search is cleared so the new folder's listing is not filtered by text typed for the old
    // one.
    query.value = ""
}

/** Выбор файла: снять, заменить (одиночный выбор) или добавить, не больше MAX_SELECTION. */
internal fun toggle(
    selection: SnapshotStateList<File>,
    request: FilePickRequest,
    closing: MutableState<Boolean>,
    error: MutableState<String?>,
    file: File,
) {
    // Once files are confirmed, late clicks cannot change the selection that was handed over.
    if (closing.value) return
    // Any change clears the last error, for example the too-many-files message.
    error.value = null
    // The order matters. Clicking a chosen file always deselects it, even in single mode or at the
    // limit. In single mode a new file replaces the chosen one. In multiple mode a file beyond
    // MAX_SELECTION is refused with an error and the selection stays as it was.
    when {
        file in selection -> selection.remove(file)
        !request.multiple -> { selection.clear(); selection.add(file) }
        selection.size >= LinkFileBrowser.MAX_SELECTION -> error.value = "Слишком много файлов"
        else -> selection.add(file)
    }
}

/** Встроенный выбор файлов поверх окна; открыт, пока [pick] не null, и закрывается сам. */
@Composable
fun LinkFilePicker(pick: MutableState<FilePickRequest?>) {
    // With no request nothing is drawn. The close callback sets pick to null, which removes the
    // panel on the next composition.
    val request = pick.value ?: return
    // A new request starts from a fresh state.
    key(request) { PickerPanel(request) { pick.value = null } }
}

@Composable
private fun PickerPanel(request: FilePickRequest, close: () -> Unit) {
    // The panel opens in the user's home folder, taken from the user.home system property. The
    // quick locations are built from it too.
    val home = remember { File(System.getProperty("user.home")) }
    val history = remember { mutableStateListOf<File>() }
    // Raised only by a successful confirm. Every action checks it so nothing changes after the
    // result was handed over.
    val closing = remember { mutableStateOf(false) }
    val directory = remember { mutableStateOf<File?>(home) }
    val path = remember { mutableStateOf(home.path) }
    val query = remember { mutableStateOf("") }
    val hidden = remember { mutableStateOf(false) }
    val kind = remember { mutableStateOf(FileKind.ALL) }
    val selection = remember { mutableStateListOf<File>() }
    val error = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }
    // Starts at 0 and drives the surface alpha. It is given to playFocusAnimation with the
    // requester bound to the search field, launched once when the panel enters composition.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) { playFocusAnimation(focus, progress) }

    // The listing is produced again whenever the folder or the hidden flag changes, since both are
    // keys. It runs on Dispatchers.IO. A failure empties the list and shows the exception message
    // as the error.
    val entries = produceState(emptyList<BrowserEntry>(), directory.value, hidden.value) {
        withContext(Dispatchers.IO) { runCatching { loadLinkEntries(directory, hidden) } }
            .onSuccess { value = it }
            .onFailure { value = emptyList(); error.value = it.message }
    }
    // Search text and kind filter are applied on each recomposition over the loaded entries, so
    // typing does not read the folder again.
    val shown = LinkFileBrowser.filter(entries.value, query.value, kind.value)
    // Created once per panel and reused for every row's modified time, as day.month.year
    // hours:minutes.
    val date = remember { SimpleDateFormat("dd.MM.yyyy HH:mm") }

    // The dim full-screen box swallows clicks with an empty handler, so nothing behind the panel
    // reacts. Escape on key down closes the panel and consumes the event; other keys pass on.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = {})
            .onPreviewKeyEvent {
                val esc = it.key == Key.Escape && it.type == KeyEventType.KeyDown
                if (esc) close()
                esc
            },
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes 80% of the width and 85% of the height, and fades in through progress.
        Surface(
            Modifier.fillMaxWidth(0.8f).fillMaxHeight(0.85f).alpha(progress.value),
            shape = RoundedCornerShape(14.dp),
            color = Neon.GlassStrong,
            contentColor = Color.White,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(request.title, fontSize = 18.sp)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each quick location is a label and a folder. It goes through navigate, so it
                    // enters the back history like any other move and is ignored while closing.
                    items(LinkFileBrowser.locations(home)) { (label, dir) ->
                        TextButton(onClick = { navigate(history, closing, directory, path, query, dir) }) {
                            Text(label)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacedBy(8.dp)) {
                    TextButton(
                        enabled = history.isNotEmpty(),
                        onClick = {
                            if (!closing.value && history.isNotEmpty()) {
                                // Back pops the last folder directly instead of calling navigate,
                                // so the folder being left is not pushed again and the history
                                // only shrinks.
                                val back = history.removeAt(history.lastIndex)
                                directory.value = back; path.value = back.path; query.value = ""
                            }
                        },
                    ) { Text("Назад") }
                    OutlinedTextField(
                        path.value, { path.value = it }, singleLine = true, label = { Text("Путь") },
                        modifier = Modifier.weight(1f).onPreviewKeyEvent {
                            if (it.key == Key.Enter && it.type == KeyEventType.KeyDown) {
                                navigate(history, closing, directory, path, query, File(path.value.trim())); true
                            } else false
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = spacedBy(6.dp)) {
                    OutlinedTextField(
                        query.value, { query.value = it }, singleLine = true, label = { Text("Поиск") },
                        modifier = Modifier.width(220.dp).focusRequester(focus),
                    )
                    // One chip per FileKind entry. Selecting one deselects the rest, so exactly
                    // one kind filters the list.
                    FileKind.entries.forEach { k ->
                        FilterChip(kind.value == k, { kind.value = k }, label = { Text(k.label) })
                    }
                    Checkbox(hidden.value, { hidden.value = it })
                    Text("скрытые")
                }
                LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
                    // Rows are keyed by file path, so each row's state follows its entry when
                    // filtering changes the list.
                    items(shown, key = { it.file.path }) { entry ->
                        val picked = entry.file in selection
                        Row(
                            Modifier.fillMaxWidth()
                                .background(if (picked) Neon.Cyan.copy(alpha = 0.18f) else Color.Transparent)
                                .clickable {
                                    // A row click is passed to entryClicked together with all the
                                    // state that navigate and toggle take.
                                    entryClicked(
                                        entry, history, closing, directory, path, query, selection, request, error,
                                    )
                                }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(if (entry.directory) "▸" else " ", Modifier.width(18.dp), color = Neon.Cyan)
                            Text(entry.file.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Directories show no size; files are formatted by sizeText.
                            val size = if (entry.directory) "" else sizeText(entry.size)
                            Text(size, Modifier.width(90.dp), fontSize = 12.sp)
                            // modified is treated by Date as milliseconds since the epoch.
                            Text(date.format(Date(entry.modified)), fontSize = 12.sp, color = Color(0xFF9AA3B8))
                        }
                    }
                }
                // The chips of chosen files appear only while something is selected.
                if (selection.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // A copy of the selection is iterated, so removing a file by clicking its
                        // chip does not change the list being drawn.
                        items(selection.toList()) { file ->
                            Row(
                                Modifier.background(Neon.Glass, RoundedCornerShape(10.dp))
                                    .clickable { removeSelection(selection, file, closing) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                FileNameLabel(file)
                                Box(Modifier.size(4.dp))
                                CloseIcon(file)
                            }
                        }
                    }
                }
                // Errors from listing, the selection limit and validation all show on this one
                // line, newest only.
                error.value?.let { Text(it, color = Color(0xFFFF6B6B)) }
                Row(Modifier.fillMaxWidth().height(44.dp), horizontalArrangement = spacedBy(8.dp, Alignment.End)) {
                    TextButton(onClick = close) { Text("Отмена") }
                    // Clicks are ignored once closing is set.
                    Button(onClick = {
                        if (!closing.value) {
                            // validate may throw; its message becomes the error and the panel
                            // stays open. On success closing is set first, then close removes the
                            // panel, then onPicked gets the validated list.
                            runCatching { LinkFileBrowser.validate(selection.toList(), request.multiple) }
                                .onSuccess { files -> closing.value = true; close(); request.onPicked(files) }
                                .onFailure { error.value = it.message }
                        }
                    }) { ButtonContent(request) }
                }
            }
        }
    }
}

/** Размер для строки списка: Б, КБ, МБ или ГБ. */
internal fun sizeText(bytes: Long): String = when {
    // Integer division truncates below 1 MiB, so 1536 bytes give "1 КБ".
    bytes < 1024 -> "$bytes Б"
    bytes < 1024 * 1024 -> "${bytes / 1024} КБ"
    // From 1 MiB on, one decimal is kept: 1572864 bytes give 1.5 МБ, with the decimal separator of
    // the default locale.
    bytes < 1024L * 1024 * 1024 -> "%.1f МБ".format(bytes / 1048576.0)
    else -> "%.1f ГБ".format(bytes / 1073741824.0)
}
