package su.garrotec.desktop

/** Одна кнопка из карточки бота. */
data class BotCardButton(
    val label: String,
    val hint: String,
    val payload: String,
    val action: String,
    val url: String,
    val color: String,
    val primary: Boolean,
)
