/*
 * Exposes the host's availableHere check as a plain predicate function over Capability values.
 */
package su.garrotec.desktop.lios

import su.garrotec.lios.Capability

internal class AvailableHere(
    private val host: LiosDesktop
) : (Capability) -> Boolean {
    override fun invoke(capability: Capability): Boolean = host.availableHere(capability)
}
