package su.garrotec.lios.store

import su.garrotec.lios.Capability

/** Установленное приложение глазами планировщика установки. [dev] на вердикт не влияет. */
data class InstalledApp(
    val appId: String,
    val version: String,
    val securityVersion: Long,
    val publisher: String,
    val permissions: Set<Capability>,
    val dev: Boolean,
)
