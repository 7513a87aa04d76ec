package su.garrotec.lios

/** How long a granted capability lasts: this request, while the session is open, or for good. */
enum class GrantScope { ONCE, SESSION, ALWAYS }
