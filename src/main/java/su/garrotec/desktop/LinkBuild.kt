/*
 * Fixes this build's version and security level, and combines them with the current platform into
 * an InstalledBuild record.
 */
package su.garrotec.desktop

import su.garrotec.lios.host.LinkSlots
import su.garrotec.lios.update.InstalledBuild

/** Identity of this installed build. */
object LinkBuild {
    /**
     * LinkBoot starts an update slot only when that slot's version compares higher than this one.
     */
    const val VERSION: String = "3.0.0"
    const val SECURITY: Long = 1
    /**
     * A getter, so each read creates a new InstalledBuild and queries the platform again.
     */
    val build: InstalledBuild get() = InstalledBuild("garrotec-link", LinkSlots.platform(), VERSION, SECURITY)
}
