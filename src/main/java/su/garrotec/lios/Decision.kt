package su.garrotec.lios

/** The answer of [PolicyEngine]: run it, ask the person, or refuse. */
sealed class Decision {
    data class Allow(val grant: CapabilityGrant) : Decision()

    data object Ask : Decision()

    data class Deny(val reason: DenyReason) : Decision()
}
