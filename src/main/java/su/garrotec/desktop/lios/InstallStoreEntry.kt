/*
 * Downloads a store entry on the IO dispatcher, then passes either the app with its bytes or an
 * error text to the callbacks.
 */
package su.garrotec.desktop.lios

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import su.garrotec.lios.store.StoreEntry

suspend fun installStoreEntry(
    entry: StoreEntry,
    onInstall: (DesktopApp, ByteArray) -> Unit,
    onMessage: (String) -> Unit,
) {
    val result = withContext(Dispatchers.IO) { downloadStoreEntry(entry) }
    // The callbacks run after withContext returns, so they run in the caller's context rather than
    // on the IO dispatcher.
    result.onSuccess { (app, bytes) -> onInstall(app, bytes) }
    // A failure whose exception has no message gets the fixed fallback text.
    result.exceptionOrNull()?.let { e -> onMessage(e.message ?: "Пакет не сошёлся с каталогом") }
}
