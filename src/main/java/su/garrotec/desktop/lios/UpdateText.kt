package su.garrotec.desktop.lios

/**
 * Выполняет действие обновления и возвращает фразу для экрана: либо то, что
 * вернул [block], либо текст ошибки (или «Не получилось», если его нет).
 */
internal suspend fun updateText(block: () -> String): String =
    runCatching { block() }.getOrElse { it.message ?: "Не получилось" }
