package su.garrotec.lios.host

import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.lios.hostadapter.HostSecureStorage

/**
 * Защищённое хранилище поверх [DesktopVault]; сам vault берётся через
 * [vault] при каждом обращении.
 */
class VaultStorage(
    private val vault: () -> DesktopVault,
) : HostSecureStorage {

    /** Как именно хранится реестр на этом хосте — для диагностики. */
    val protection: String
        get() = runCatching { vault().protection }.getOrDefault("недоступно")

    /**
     * vault() is called on every seal and open, so a replaced vault is picked up. Unlike
     * protection, its exceptions propagate.
     */
    override fun seal(plain: ByteArray): ByteArray = vault().seal(plain)

    override fun open(sealed: ByteArray): ByteArray? = vault().open(sealed)
}
