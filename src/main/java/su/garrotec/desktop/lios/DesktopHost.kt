/*
 * Implements LiosHostApi as a singleton: the platform is fixed at initialization, while vault
 * protection, capabilities and seal/open are delegated to LiosDesktop on each access.
 */
package su.garrotec.desktop.lios

import androidx.compose.runtime.internal.StabilityInferred
import su.garrotec.lios.Capability
import su.garrotec.lios.api.HostPlatform
import su.garrotec.lios.api.LiosHostApi

@StabilityInferred(parameters = 1)
object DesktopHost : LiosHostApi {
    /**
     * Windows is checked before macOS; any other OS maps to LINUX.
     */
    override val platform: HostPlatform = when {
        DesktopVault.isWindows() -> HostPlatform.WINDOWS
        DesktopVault.isMac() -> HostPlatform.MACOS
        else -> HostPlatform.LINUX
    }

    override val vaultProtection: String
        get() = LiosDesktop.vault.protection

    override val cellIsolation =
        "отдельный процесс, внутри — WebAssembly без WASI"
    override val maxCells: Int = 3

    /**
     * Recomputed on each read, not cached.
     */
    override val capabilities: Set<Capability>
        get() = Capability.entries.filter { LiosDesktop.availableHere(it) }.toSet()

    override fun seal(plain: ByteArray) = LiosDesktop.vault.seal(plain)
    override fun open(sealed: ByteArray) = LiosDesktop.vault.open(sealed)
}
