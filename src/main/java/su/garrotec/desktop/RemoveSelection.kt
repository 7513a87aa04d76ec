/*
 * Drops a file from the selection, except while closing, when the selection stays unchanged.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal fun removeSelection(
    selection: SnapshotStateList<File>,
    file: File,
    closing: MutableState<Boolean>
) {
    if (!closing.value) selection.remove(file)
}
