/*
 * Maps a list index to the key of the filtered item at that position.
 */
package su.garrotec.desktop

import su.garrotec.link.sync.SyncHub

class DeviceMediaItemKey(
    private val key: (SyncHub.MediaItem) -> Any,
    private val filtered: List<SyncHub.MediaItem>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any = key(filtered[i])
}
