/*
 * Holds the ids of selected messages in a Compose snapshot list, so readers of it recompose when
 * the selection changes.
 */
package su.garrotec.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Мульти-выделение сообщений.
 */
class MessageSelection {
    val ids: SnapshotStateList<String> = mutableStateListOf()
    operator fun contains(id: String) = id in ids
    /**
     * remove returns false when the id is absent, so one call both selects and deselects without
     * adding duplicates.
     */
    fun toggle(id: String) { if (!ids.remove(id)) ids.add(id) }
    fun clear() = ids.clear()
    /** Оставить в выделении только сообщения, присутствующие в [present]. */
    fun keepOnly(present: Set<String>) { ids.removeAll { it !in present } }
}
