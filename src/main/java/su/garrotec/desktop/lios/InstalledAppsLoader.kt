/*
 * Lists the installed desktop apps, or returns an empty list if the lookup throws.
 */
package su.garrotec.desktop.lios

fun loadInstalledApps(): List<DesktopApp> =
    runCatching { LiosDesktop.apps().filter { it.installed } }.getOrDefault(emptyList())
