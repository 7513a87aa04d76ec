package su.garrotec.lios

/**
 * What a session keeps: PERSISTENT — KV and files sealed on disk; SESSION — in memory
 * while the program runs; EPHEMERAL — nothing. [id] is the manifest's and the registry's value.
 */
enum class SessionType(val id: String) {
    PERSISTENT("persistent"),
    SESSION("session"),
    EPHEMERAL("ephemeral"),
    ;

    companion object {
        fun byId(id: String): SessionType? = entries.firstOrNull { it.id == id }
    }
}
