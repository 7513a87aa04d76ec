package su.garrotec.lios.recovery

/** План ремонта установки LiOS: шаги применяются только с подтверждения. */
class RepairPlan(val actions: List<RepairAction>)
