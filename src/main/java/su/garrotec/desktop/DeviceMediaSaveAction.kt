/*
 * Click handler that saves one item's bytes to a file the user picks; DeviceMediaSaveCallback
 * writes them and reports the result.
 */
package su.garrotec.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import su.garrotec.link.sync.SyncHub

class DeviceMediaSaveAction(
    private val item: SyncHub.MediaItem,
    private val items: LazyItemScope,
    private val notice: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // If the chooser is cancelled it yields null, and nothing is requested.
        val target = chooseSaveMedia(item.ref.name) ?: return
        DeskSync.mediaBytes(item.id, DeviceMediaSaveCallback(items, target, notice))
    }
}
