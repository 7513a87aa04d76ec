package su.garrotec.lios.runtime

/**
 * LOADED → VERIFIED → INSTANTIATED → STARTED ⇄ SUSPENDED; any phase → TERMINATED, which is final.
 */
class RuntimeLifecycle {
    @Volatile
    var phase: RuntimePhase = RuntimePhase.LOADED
        private set

    /** false, and no change, for a move the order above does not allow (the same phase included). */
    @Synchronized
    fun moveTo(next: RuntimePhase): Boolean {
        val allowed = when (phase) {
            RuntimePhase.LOADED -> next == RuntimePhase.VERIFIED
            RuntimePhase.VERIFIED -> next == RuntimePhase.INSTANTIATED
            RuntimePhase.INSTANTIATED, RuntimePhase.SUSPENDED -> next == RuntimePhase.STARTED
            RuntimePhase.STARTED -> next == RuntimePhase.SUSPENDED
            RuntimePhase.TERMINATED -> false
        } || (next == RuntimePhase.TERMINATED && phase != RuntimePhase.TERMINATED)
        if (allowed) phase = next
        return allowed
    }

    /** Throws [IllegalStateException] unless the phase is one of [allowed]. */
    fun require(vararg allowed: RuntimePhase) {
        val now = phase
        check(now in allowed) { "Ячейка в фазе ${now.name.lowercase()}, а нужна ${allowed.joinToString(" или ") { it.name.lowercase() }}" }
    }
}
