package su.garrotec.desktop.lios

/**
 * Все установленные приложения. Не вышло — пустой список: экран встаёт
 * пустым, а не падает.
 */
internal suspend fun loadApps(): List<DesktopApp> = runCatching { LiosDesktop.apps() }.getOrDefault(emptyList())
