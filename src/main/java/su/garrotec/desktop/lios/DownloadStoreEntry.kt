/*
 * Runs a store download and turns any thrown exception into a failed Result.
 */
package su.garrotec.desktop.lios

import su.garrotec.lios.store.StoreEntry

fun downloadStoreEntry(entry: StoreEntry): Result<Pair<DesktopApp, ByteArray>> =
    runCatching { DesktopStore.download(entry) }
