/*
 * Picks the platform by asking DesktopVault for Windows first, then macOS; any other system counts
 * as Linux.
 */
package su.garrotec.link.device

import su.garrotec.desktop.lios.DesktopVault

/** ОС устройства. */
enum class DevicePlatform {
    WINDOWS, MACOS, LINUX;

    companion object {
        /** ОС этого компьютера. */
        fun current(): DevicePlatform = when {
            DesktopVault.isWindows() -> WINDOWS
            DesktopVault.isMac() -> MACOS
            else -> LINUX
        }
    }
}
