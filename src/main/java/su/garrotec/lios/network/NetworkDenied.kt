package su.garrotec.lios.network

/** An app's internet request refused by [NetworkPolicy]; [reason] is told to the app. */
class NetworkDenied(val reason: String) : RuntimeException(reason)
