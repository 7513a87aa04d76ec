package su.garrotec.desktop.lios

/**
 * Есть ли у приложения сессии сохранённая контрольная точка, с которой его
 * можно поднять. Любой сбой при чтении — `false`.
 */
internal suspend fun canRecover(session: DesktopSession): Boolean =
    runCatching { LiosDesktop.checkpointOf(session.app) != null }.getOrDefault(false)
