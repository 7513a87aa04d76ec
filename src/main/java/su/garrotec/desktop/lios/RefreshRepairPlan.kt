/*
 * Reloads the repair plan into Compose state.
 */
package su.garrotec.desktop.lios

import androidx.compose.runtime.MutableState

import su.garrotec.lios.recovery.RepairPlan

/** Перезагрузить план ремонта в состояние. */
suspend fun refreshRepairPlan(planState: MutableState<RepairPlan?>) {
    // A failed load stores null, clearing the previous plan.
    planState.value = loadRepairPlan()
}
