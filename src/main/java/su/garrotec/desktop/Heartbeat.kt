package su.garrotec.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Heartbeat, one per connection. Every [step] ms it drops the link once nothing has arrived
 * for the silence limit, and pings when our side has been idle for the ping interval.
 */
internal suspend fun CoroutineScope.runHeartbeat(host: LinkHost, connection: LinkHost.Connection, step: Long) {
    while (isActive && !connection.closed.get()) {
        delay(step)
        val now = System.currentTimeMillis()
        // The silence check runs before the ping check, so a link already past the limit is
        // dropped, not pinged.
        if (now - connection.lastReceivedAt > host.timing.silenceLimitMs) {
            println("GarrotecLink: телефон молчит дольше ${host.timing.silenceLimitMs / 1000} с — связь потеряна")
            connection.drop()
            return
        }
        // Any send that updates lastSentAt delays the next ping, so an active link is not pinged.
        if (now - connection.lastSentAt < host.timing.pingIntervalMs) continue
        host.ping(connection)
    }
}
