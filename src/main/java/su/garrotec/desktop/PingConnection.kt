package su.garrotec.desktop

import org.json.JSONObject

import su.garrotec.link.LinkProtocol

/**
 * Sends one ping (a small JSON control frame) if the connection's send lock is free, and
 * drops the connection if the write fails. Clears the connection's pinging flag whichever
 * way it returns.
 */
internal fun pingConnection(connection: LinkHost.Connection) {
    try {
        // Skip this ping instead of waiting when another write holds the lock; the outer finally
        // still clears pinging.
        if (!connection.sendLock.tryLock()) return
        try {
            LinkProtocol.write(connection.pipe.output, connection.crypto, LinkProtocol.CONTROL,
                JSONObject().put("kind", "ping").toString().toByteArray())
            connection.lastSentAt = System.currentTimeMillis()
        } finally {
            connection.sendLock.unlock()
        }
    } catch (_: Exception) {
        // A write failure, or any other exception here, drops the connection.
        connection.drop()
    } finally {
        // Cleared on every path, including a skip or failure, so later pings can still be started.
        connection.pinging.set(false)
    }
}
