package su.garrotec.desktop.lios

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import su.garrotec.lios.recovery.RepairPlan

/** План ремонта, собирается в фоне (IO); при ошибке — null. */
suspend fun loadRepairPlan(): RepairPlan? =
    withContext(Dispatchers.IO) { runCatching { LiosDesktop.repairPlan() }.getOrNull() }
