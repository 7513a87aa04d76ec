package su.garrotec.lios.host.vault

import java.io.File
import su.garrotec.desktop.lios.CommandRunner
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.link.vault.HardwareKeyVault
import su.garrotec.link.vault.SoftwareKeyVault

/**
 * Выбор [HardwareKeyVault] для машины, где запущен процесс: TPM под Windows или Linux,
 * если модуль доступен, иначе программный [SoftwareKeyVault].
 */
public object HostKeyVaults {

    /**
     * TPM машины, где запущен процесс: Windows ([WindowsTpmKeyVault]) или Linux ([LinuxTpmKeyVault]),
     * если модуль доступен; в остальных случаях — программный запасной вариант [software].
     */
    fun forThisSystem(
        dir: File,
        vault: DesktopVault,
        run: CommandRunner = CommandRunner.SYSTEM,
    ): HardwareKeyVault {
        // A missing os.name becomes an empty string, which matches neither branch, so the software
        // vault is used.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val hardware = when {
            os.contains("win") -> WindowsTpmKeyVault(run).takeIf { it.available() }
            // TPM key files go under dir/tpm, apart from the software vault's alias.key files in
            // dir.
            os.contains("linux") -> LinuxTpmKeyVault(File(dir, "tpm"), run).takeIf { LinuxTpmKeyVault.available(run) }
            else -> null // остальные ОС — программный запасной вариант ниже
        }
        // A null result means no usable TPM was found, so the software vault is used.
        return hardware ?: software(dir, vault)
    }

    /**
     * [SoftwareKeyVault], где ключ лежит в `<dir>/<alias>.key`, запечатанный через [vault].
     */
    public fun software(dir: File, vault: DesktopVault): HardwareKeyVault = SoftwareKeyVault(
        read = { alias -> File(dir, "$alias.key").takeIf { it.isFile }?.readBytes() },
        write = { alias, bytes ->
            val f = File(dir, "$alias.key")
            if (bytes == null) {
                f.delete()
            } else {
                // The directory may not exist before the first write.
                dir.mkdirs()
                f.writeBytes(bytes)
            }
        },
        seal = vault::seal,
        unseal = vault::open,
    )
}
