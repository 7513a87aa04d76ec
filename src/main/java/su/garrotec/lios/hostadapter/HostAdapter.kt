package su.garrotec.lios.hostadapter

import su.garrotec.lios.api.HostPlatform

/** Всё, что LiOS берёт у операционной системы этого компьютера. */
interface HostAdapter {
    val platform: HostPlatform
    val windowSystem: WindowSystem
    val clipboard: HostClipboard
    val files: HostFilePicker
    val notifications: HostNotifier
    val sound: HostSound
    val storage: HostSecureStorage
}
