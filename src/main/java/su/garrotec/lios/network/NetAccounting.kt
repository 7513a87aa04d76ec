package su.garrotec.lios.network

import java.util.concurrent.ConcurrentHashMap

/** Internet traffic per app: requests done, bytes in and out, requests refused. */
class NetAccounting {
    data class Usage(val requests: Int, val bytesIn: Long, val bytesOut: Long, val denied: Int)

    private val usage = ConcurrentHashMap<String, Usage>()

    /** Zeros for an app that has not used the network. */
    fun of(appId: String): Usage = usage[appId] ?: ZERO

    fun denied(appId: String) {
        usage.merge(appId, ZERO.copy(denied = 1)) { a, _ -> a.copy(denied = a.denied + 1) }
    }

    /** One request done: [bytesOut] sent, [bytesIn] received. */
    fun record(appId: String, bytesOut: Long, bytesIn: Long) {
        usage.merge(appId, Usage(1, bytesIn, bytesOut, 0)) { a, b ->
            a.copy(requests = a.requests + 1, bytesIn = a.bytesIn + b.bytesIn, bytesOut = a.bytesOut + b.bytesOut)
        }
    }

    private companion object {
        val ZERO = Usage(0, 0, 0, 0)
    }
}
