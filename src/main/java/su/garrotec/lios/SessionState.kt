package su.garrotec.lios

/** Lifecycle states of an app session; [SessionLifecycle] rules the moves between them. */
enum class SessionState { CREATED, STARTING, RECOVERING, ACTIVE, SUSPENDED, CLOSING, DESTROYED, CRASHED }
