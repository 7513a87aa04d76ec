package su.garrotec.lios

/**
 * One capability request of a running app. [capability] is the raw id the app sent;
 * [available] says whether this device offers a capability at all.
 */
data class PolicyRequest(
    val appId: String,
    val publisher: String,
    val sessionId: String,
    val manifestPermissions: List<Capability>,
    val capability: String,
    val chatBound: Boolean,
    val available: (Capability) -> Boolean,
)
