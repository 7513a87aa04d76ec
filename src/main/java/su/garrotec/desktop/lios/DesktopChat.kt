package su.garrotec.desktop.lios

/**
 * Описание чата, доступного ячейке: идентификатор, заголовок и колбэки
 * отправки, истории и сети.
 */
class DesktopChat(
    val id: String,
    val title: String,
    /** Отправка текста; результат — принято ли сообщение. */
    val send: (String) -> Boolean,
    /** `limit` — сколько последних сообщений отдать; по умолчанию `null`. */
    val recent: (limit: Int) -> List<String>? = { null },
    /** Необязательный сетевой колбэк; по умолчанию отсутствует. */
    val net: ((url: String, seconds: Int) -> Boolean)? = null,
)
