package su.garrotec.lios

/** A capability granted to one app of one publisher; SESSION grants name their session. */
data class CapabilityGrant(
    val capability: Capability,
    val appId: String,
    val publisher: String,
    val scope: GrantScope,
    val sessionId: String? = null,
)
