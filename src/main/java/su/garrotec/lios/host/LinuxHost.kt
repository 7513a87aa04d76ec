/*
 * Chooses the Linux version of each host service once, at construction. It reads the environment
 * to find the window system and asks has whether a command-line tool is on the path. When a tool
 * is missing, the clipboard, file picker and notifications fall back to AWT or in-window versions.
 * Sound and storage never change.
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

class LinuxHost(
    vault: () -> DesktopVault,
    env: (String?) -> String? = System::getenv,
    run: CommandRunner = CommandRunner.SYSTEM,
    interactive: CommandRunner = INTERACTIVE,
    has: (String) -> Boolean = ::onPath,
) : HostAdapter {
    override val platform = HostPlatform.LINUX
    override val windowSystem: WindowSystem = linuxWindowSystem(env)
    /**
     * The Wayland clipboard needs a Wayland or X11-on-Wayland session and both wl-copy and
     * wl-paste; if any of these is missing, AWT is used.
     */
    override val clipboard: HostClipboard =
        if (windowSystem in setOf(WindowSystem.WAYLAND, WindowSystem.X11_ON_WAYLAND) &&
            has("wl-copy") && has("wl-paste")
        ) WaylandClipboard(run) else AwtClipboard()

    /**
     * zenity is tried before kdialog, and both run through the interactive runner rather than run.
     */
    override val files: HostFilePicker =
        if (has("zenity")) {
            PortalFilePicker("zenity", interactive)
        } else if (has("kdialog")) {
            PortalFilePicker("kdialog", interactive)
        } else AwtFilePicker()

    /**
     * Without notify-send, notifications stay inside the app window.
     */
    override val notifications: HostNotifier =
        if (has("notify-send")) NotifySend(run) else InWindowOnly
    override val sound: HostSound = JavaSound()
    override val storage: HostSecureStorage = VaultStorage(vault)
}
