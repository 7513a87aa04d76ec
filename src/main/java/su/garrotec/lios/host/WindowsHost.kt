/*
 * Wires the Windows adapter from fixed parts: AWT clipboard, Java sound and an AWT file dialog,
 * vault-backed storage and a chained notifier.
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

/** Хост Windows: AWT-буфер и диалог, toast-уведомления с запасным SystemTray. */
class WindowsHost(
    vault: () -> DesktopVault,
    run: CommandRunner = CommandRunner.SYSTEM,
) : HostAdapter {
    override val platform = HostPlatform.WINDOWS
    override val windowSystem = WindowSystem.WIN32
    override val clipboard: HostClipboard = AwtClipboard()
    override val files: HostFilePicker = AwtFilePicker("окно выбора Windows (Win32)")
    /**
     * WindowsToast comes before TrayNotifier in the chain and is the only part given the
     * CommandRunner.
     */
    override val notifications: HostNotifier = ChainNotifier(
        WindowsToast(run),
        TrayNotifier(),
    )
    override val sound: HostSound = JavaSound()
    /**
     * The vault factory is passed on unchanged; VaultStorage calls it on every seal, open and
     * protection read.
     */
    override val storage: HostSecureStorage = VaultStorage(vault)
}
