/*
 * Pairs an application's manifest with its install, trust and publisher details, session type and
 * granted capabilities.
 */
package su.garrotec.desktop.lios

import su.garrotec.lios.Capability
import su.garrotec.lios.LappManifest
import su.garrotec.lios.SessionType

data class DesktopApp(
    val manifest: LappManifest,
    val builtin: Boolean,
    val installed: Boolean,
    val trusted: Boolean,
    val publisher: String,
    val sessionType: SessionType,
    val granted: Set<Capability>,
)
