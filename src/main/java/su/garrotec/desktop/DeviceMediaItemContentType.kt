/*
 * Maps a lazy-list index to the content type of the filtered item at that position.
 */
package su.garrotec.desktop

import su.garrotec.link.sync.SyncHub

class DeviceMediaItemContentType(
    private val contentType: (SyncHub.MediaItem) -> Any?,
    private val filtered: List<SyncHub.MediaItem>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(filtered[i])
}
