/*
 * Fixed set of macOS host services: the AppKit window system, an AWT clipboard and file picker,
 * osascript notifications, Java sound and vault-backed storage. Unlike the Linux host, it checks
 * for no tools and reads no environment.
 */
package su.garrotec.lios.host

import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.api.HostPlatform
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.hostadapter.HostClipboard
import su.garrotec.lios.hostadapter.HostFilePicker
import su.garrotec.lios.hostadapter.HostNotifier
import su.garrotec.lios.hostadapter.HostSecureStorage
import su.garrotec.lios.hostadapter.HostSound
import su.garrotec.lios.hostadapter.WindowSystem

class MacHost(
    vault: () -> DesktopVault,
    run: CommandRunner = CommandRunner.SYSTEM,
) : HostAdapter {
    override val platform = HostPlatform.MACOS
    override val windowSystem = WindowSystem.APPKIT
    override val clipboard: HostClipboard = AwtClipboard()
    override val files: HostFilePicker = AwtFilePicker("окно выбора macOS (NSOpenPanel)")
    /**
     * The runner given to the constructor is passed through, so notification commands run through
     * it.
     */
    override val notifications: HostNotifier = MacNotifier(run)
    override val sound: HostSound = JavaSound()
    override val storage: HostSecureStorage = VaultStorage(vault)
}
