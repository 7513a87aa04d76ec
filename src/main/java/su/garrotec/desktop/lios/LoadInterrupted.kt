package su.garrotec.desktop.lios

import su.garrotec.lios.SessionCheckpoint

/**
 * Прерванные приложения вместе с их сохранёнными точками. Не вышло —
 * пустой список.
 */
internal suspend fun loadInterrupted(): List<Pair<DesktopApp, SessionCheckpoint>> =
    runCatching { LiosDesktop.interrupted() }.getOrDefault(emptyList())
