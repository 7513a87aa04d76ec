/*
 * Decodes the reply bytes into a Compose image and stores it under the item's id.
 */
package su.garrotec.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.skia.Image
import su.garrotec.link.sync.SyncHub

class DeviceMediaThumbnailCallback(
    private val scope: CoroutineScope,
    private val thumbs: SnapshotStateMap<String, ImageBitmap>,
    private val item: SyncHub.MediaItem,
) : (ByteArray?) -> Unit {

    override fun invoke(data: ByteArray?) {
        // Null bytes and undecodable data both give null through runCatching, so nothing is
        // thrown.
        val bitmap = data?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
        // On failure the map is left as it was, so a later request can retry.
        if (bitmap != null) thumbs[item.id] = bitmap
    }
}
