/*
 * Keeps the state of one session within a fixed transition table. moveTo looks up the moves
 * allowed from the current state and only then assigns, under a lock. A refused move returns false
 * and leaves the state unchanged.
 */
package su.garrotec.lios

/** The state of one session; a move the table does not allow is refused and changes nothing. */
class SessionLifecycle {
    var state: SessionState = SessionState.CREATED
        private set

    @Synchronized
    fun moveTo(next: SessionState): Boolean {
        // No state lists itself, so a repeated move such as ACTIVE to ACTIVE returns false.
        if (next !in MOVES.getValue(state)) return false
        state = next
        return true
    }

    private companion object {
        /**
         * Every path to DESTROYED goes through CLOSING, and CRASHED can only move on to CLOSING.
         */
        val MOVES: Map<SessionState, Set<SessionState>> = mapOf(
            SessionState.CREATED to setOf(SessionState.STARTING, SessionState.RECOVERING),
            SessionState.STARTING to setOf(SessionState.ACTIVE, SessionState.CRASHED, SessionState.CLOSING),
            SessionState.RECOVERING to setOf(SessionState.ACTIVE, SessionState.CRASHED, SessionState.CLOSING),
            SessionState.ACTIVE to setOf(SessionState.SUSPENDED, SessionState.CRASHED, SessionState.CLOSING),
            SessionState.SUSPENDED to setOf(SessionState.ACTIVE, SessionState.CRASHED, SessionState.CLOSING),
            SessionState.CRASHED to setOf(SessionState.CLOSING),
            SessionState.CLOSING to setOf(SessionState.DESTROYED),
            SessionState.DESTROYED to emptySet(),
        )
    }
}
