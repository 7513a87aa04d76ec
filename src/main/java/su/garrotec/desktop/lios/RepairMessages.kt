package su.garrotec.desktop.lios

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import su.garrotec.lios.recovery.RepairPlan

/** Ремонт в фоне (IO); при ошибке — одна строка с текстом исключения. */
suspend fun repairMessages(plan: RepairPlan): List<String> =
    withContext(Dispatchers.IO) {
        // Any failure turns into a single ✗ line, so callers always get a list.
        runCatching { LiosDesktop.repair(plan) }.getOrElse { listOf("✗ ${it.message}") }
    }
