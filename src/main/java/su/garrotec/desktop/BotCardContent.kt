package su.garrotec.desktop

/**
 * Разобранная карточка бота: заголовок, текст, цвет акцента, число
 * колонок и кнопки.
 */
data class BotCardContent(
    val title: String,
    val body: String,
    val accent: String,
    val columns: Int,
    val buttons: List<BotCardButton>,
)
