package su.garrotec.lios.store

/**
 * Агрегат обновлений: связывает [StoreCatalog], установленные
 * приложения и [StoreInstall.plan] в готовый список к показу.
 */
object StoreUpdater {

    /**
     * Доступные обновления. Установленные приложения без позиции в каталоге
     * и позиции, план которых не является обновлением, исключаются.
     */
    fun updates(
        catalog: StoreCatalog,
        installed: List<InstalledApp>,
        highWater: (String) -> Long = { 0L },
    ): List<UpdateOffer> {
        val offers = installed.mapNotNull { app ->
            val entry = catalog.get(app.id) ?: return@mapNotNull null
            // By default highWater is 0 for every id.
            val plan = StoreInstall.plan(entry, app, highWater(app.id))
            if (plan.kind != PlanKind.UPDATE) return@mapNotNull null
            // The security flag is set only when the catalog's securityVersion is strictly greater
            // than the installed one.
            UpdateOffer(entry, app.version, plan.added, entry.securityVersion > app.securityVersion)
        }
        // сначала обновления безопасности
        return offers.sortedWith(compareByDescending<UpdateOffer> { it.security }
            .thenBy { it.entry.name })
    }
}
