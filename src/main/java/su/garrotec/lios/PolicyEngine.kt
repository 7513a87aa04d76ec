package su.garrotec.lios

/** Decides a capability request from the manifest, the device and the grants already given. */
object PolicyEngine {
    private val CHAT_ONLY = setOf(Capability.CHAT_SEND, Capability.CHAT_READ_CURRENT, Capability.NETWORK_SESSION)

    /** [grants] are the session's grants together with the app's ALWAYS ones. */
    fun decide(request: PolicyRequest, grants: List<CapabilityGrant>): Decision {
        // Ask always follows a known id: the caller resolves it again with byId(…)!!.
        val capability = Capability.byId(request.capability) ?: return Decision.Deny(DenyReason.UNKNOWN)
        if (capability !in request.manifestPermissions) return Decision.Deny(DenyReason.NOT_DECLARED)
        if (!request.available(capability)) return Decision.Deny(DenyReason.UNAVAILABLE)
        if (capability in CHAT_ONLY && !request.chatBound) return Decision.Deny(DenyReason.NOT_IN_CHAT)
        // network.none is a declaration, not a request: nobody is asked about it.
        if (capability == Capability.NETWORK_NONE) {
            return Decision.Allow(CapabilityGrant(capability, request.appId, request.publisher, GrantScope.ONCE))
        }
        val grant = grants.firstOrNull {
            it.capability == capability && it.appId == request.appId && it.publisher == request.publisher &&
                (it.scope == GrantScope.ALWAYS || (it.scope == GrantScope.SESSION && it.sessionId == request.sessionId))
        }
        return if (grant != null) Decision.Allow(grant) else Decision.Ask
    }
}
