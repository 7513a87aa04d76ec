/*
 * Fetches the store catalog and builds an install plan for each entry, keyed by the entry id.
 */
package su.garrotec.desktop.lios

import su.garrotec.lios.store.InstallPlan
import su.garrotec.lios.store.StoreCatalog

fun loadStoreState(): Result<Pair<StoreCatalog, Map<String, InstallPlan>>> = runCatching {
    val catalog = DesktopStore.catalog()
    // With duplicate ids, the last entry's plan wins, and a single failing plan fails the whole
    // result.
    catalog to catalog.entries.associate { it.id to DesktopStore.plan(it) }
}
