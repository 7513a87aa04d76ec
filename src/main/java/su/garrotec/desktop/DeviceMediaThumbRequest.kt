/*
 * Starts a thumbnail load only for a photo whose bytes are already here; the callback fills the
 * shared thumbnail map.
 */
package su.garrotec.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import su.garrotec.link.sync.SyncHub
import su.garrotec.link.sync.SyncKind

fun CoroutineScope.requestDeviceThumb(item: SyncHub.MediaItem, thumbs: SnapshotStateMap<String, ImageBitmap>) {
    // Ids already in the map are skipped, so a decoded thumbnail is not fetched again.
    if (item.kind == SyncKind.PHOTO && item.here && !thumbs.containsKey(item.id)) {
        DeskSync.mediaBytes(item.id, DeviceMediaThumbnailCallback(this, thumbs, item))
    }
}
