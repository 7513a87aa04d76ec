/*
 * Sends a click on a browser entry down one of two paths, passing each helper only the state it
 * needs.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** Клик по записи: вход в папку либо переключение выбора файла. */
internal fun entryClicked(
    entry: BrowserEntry,
    history: SnapshotStateList<File>,
    closing: MutableState<Boolean>,
    directory: MutableState<File?>,
    path: MutableState<String>,
    query: MutableState<String>,
    selection: SnapshotStateList<File>,
    request: FilePickRequest,
    error: MutableState<String?>
) {
    // Directories go to navigate with the browsing state, and files go to toggle with the
    // selection, request and error state.
    if (entry.directory) navigate(history, closing, directory, path, query, entry.file)
    else toggle(selection, request, closing, error, entry.file)
}
