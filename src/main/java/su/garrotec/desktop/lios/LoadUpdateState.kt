package su.garrotec.desktop.lios

import su.garrotec.desktop.LinkBoot
import su.garrotec.lios.update.SlotTable
import su.garrotec.lios.update.UpdateEvent

/**
 * Слот-таблица и хроника событий — снимок для экрана обновления. Не вышло —
 * `null`.
 */
internal suspend fun loadUpdateState(): Pair<SlotTable, List<UpdateEvent>>? = runCatching {
    // If either read fails, the result is null, never a partial pair.
    LinkBoot.slots.table() to LinkBoot.slots.history().events()
}.getOrNull()
