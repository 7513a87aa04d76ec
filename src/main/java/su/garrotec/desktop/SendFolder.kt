package su.garrotec.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * Sends a whole folder to the phone: one control header with the folder's id, name, file
 * count, total size and sender, then every file tagged with the folder id. The header is
 * retried on each new connection until it has been sent.
 */
internal suspend fun CoroutineScope.sendFolder(host: LinkHost, folder: LinkHost.Folder) {
    val start = JSONObject()
        .put("kind", "folder").put("id", folder.id).put("name", folder.name)
        .put("count", folder.files.size).put("bytes", folder.bytes).put("from", host.deviceName)
    while (isActive && !host.closing.get()) {
        val connection = host.awaitConnection() ?: return
        // If the header doesn't go out, wait for the next connection and send it again. Files are
        // sent only after the header succeeds.
        if (!host.sendControl(connection, start)) continue
        // Stop if closing began during the header send, before any file goes out.
        if (host.closing.get()) return
        for (file in folder.files) host.transfer(file, emptyList(), "", folder.id)
        return
    }
}
