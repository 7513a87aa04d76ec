/*
 * Click handler that removes one media item through DeskSync, then reports that it was removed
 * from the phone too.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import su.garrotec.link.sync.SyncHub

class DeviceMediaRemoveAction(
    private val item: SyncHub.MediaItem,
    private val notice: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        DeskSync.mediaRemove(item.id)
        notice.value = "Убрано — и с телефона"
    }
}
