package su.garrotec.desktop.lios

import androidx.compose.runtime.MutableState

import su.garrotec.lios.recovery.RepairPlan

/** После ремонта: показать результат, сбросить план и увеличить счётчик обновления. */
suspend fun repairAndRefresh(
    plan: RepairPlan,
    results: MutableState<List<String>>,
    planState: MutableState<RepairPlan?>,
    refreshState: MutableState<Int>,
) {
    results.value = repairMessages(plan)
    planState.value = null
    // Set last, so anything reacting to this counter already sees the new results and the cleared
    // plan.
    refreshState.value = refreshState.value + 1
}
