package su.garrotec.desktop

/**
 * Отличает новые сообщения от уже виденных по их идентификаторам.
 *
 * Первый вызов только запоминает то, что уже есть в списке, и ничего
 * не считает новым.
 */
class Arrivals {
    private val seen = linkedSetOf<String>()
    private var primed = false

    /** Идентификаторы из [messages], которых не было в прошлых вызовах. */
    fun newcomers(messages: List<LinkHost.ChatMessage>): Set<String> {
        val ids = messages.map { it.id }
        if (!primed) {
            primed = true
            seen += ids
            return emptySet()
        }
        // Filtered before this batch is added, or nothing would ever count as new; an id repeated
        // within one batch is reported once.
        val arrived = ids.filterNot { it in seen }.toSet()
        seen += ids
        return arrived
    }
}
