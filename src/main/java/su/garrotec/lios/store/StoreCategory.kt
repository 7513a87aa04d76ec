/*
 * Gives each Store category a lowercase id and a Russian title. NONE has the empty id, which clean
 * also returns for any unknown value.
 */
package su.garrotec.lios.store

/** Категория приложения в Магазине. */
enum class StoreCategory(val id: String, val title: String) {
    NONE("", "Без категории"),
    TOOLS("tools", "Инструменты"),
    GAMES("games", "Игры"),
    MEDIA("media", "Медиа"),
    COMMUNICATION("communication", "Общение"),
    PRODUCTIVITY("productivity", "Работа"),
    EDUCATION("education", "Обучение");

    /**
     * clean trims and lowercases before matching, so " Games " gives "games".
     */
    companion object {
        /** id известной категории или "" для неизвестной. */
        fun clean(raw: String): String = entries.firstOrNull { it.id == raw.trim().lowercase() }?.id ?: ""
    }
}
