/*
 * Click handler that asks the phone to fetch one media item; the callback later overwrites this
 * progress notice.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import su.garrotec.link.sync.SyncHub

class DeviceMediaFetchAction(
    private val item: SyncHub.MediaItem,
    private val notice: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        notice.value = "Прошу у телефона…"
        DeskSync.mediaFetch(item.id, DeviceMediaFetchCallback(notice))
    }
}
