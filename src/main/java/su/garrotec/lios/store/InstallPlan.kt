package su.garrotec.lios.store

import su.garrotec.lios.Capability

/** План установки записи каталога; [added] — разрешения, которых у установленного ещё нет. */
data class InstallPlan(
    val kind: PlanKind,
    val added: Set<Capability> = emptySet(),
    val reason: String = "",
)
