/*
 * Holds Compose-observable state for an in-app drag preview. begin fills the ids and resets
 * everything else; move updates the pointer and target only while ids are non-empty; leave clears
 * the target; end empties ids, which makes active false.
 */
package su.garrotec.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class DragVisual {
    var ids by mutableStateOf(emptyList<String>())
    var pointer by mutableStateOf(Offset.Zero)
    var inside by mutableStateOf(false)
    /** Цель под курсором; пустая строка — цели нет. */
    var target by mutableStateOf("")
    var readyFiles by mutableStateOf(0)
    /**
     * This is a plain field rather than Compose state, and only begin resets it; end leaves its
     * value unchanged.
     */
    var droppedInside = false

    val active get() = ids.isNotEmpty()

    fun begin(ids: List<String>, readyFiles: Int, from: Offset) {
        this.ids = ids
        this.readyFiles = readyFiles
        pointer = from
        target = ""
        inside = true
        droppedInside = false
    }

    fun move(at: Offset?, over: String) {
        if (!active) return
        // A null position keeps the previous pointer but still updates the target.
        at?.let { pointer = it }
        target = over
        inside = true
    }

    fun leave() {
        target = ""
        inside = false
    }

    fun end() {
        ids = emptyList()
        target = ""
        inside = false
    }
}
