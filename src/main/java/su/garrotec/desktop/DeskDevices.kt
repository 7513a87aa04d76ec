package su.garrotec.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject
import su.garrotec.desktop.lios.DesktopVault
import su.garrotec.link.device.DeviceKeys
import su.garrotec.link.device.DevicePlatform
import su.garrotec.link.device.DeviceRevocation
import su.garrotec.link.device.DeviceSigner
import su.garrotec.link.device.DeviceStore
import su.garrotec.link.device.SoftwareSigner
import su.garrotec.link.device.TrustedDevice
import su.garrotec.link.vault.HardwareKeyVault
import su.garrotec.link.vault.KeyProtection
import su.garrotec.link.vault.KeyPurpose
import su.garrotec.lios.host.vault.HostKeyVaults

/**
 * Доверенные устройства рабочего стола.
 */
object DeskDevices {

    var root: File =
        System.getProperty("garrotec.devices.root")?.let(::File)
            ?: File(System.getProperty("user.home"), ".garrotec/devices")
        set(value) {
            // Drop every cached object built from the old root, so the next access reopens from
            // the new directory.
            field = value
            vaultInstance = null
            signerInstance = null
            keyVaultInstance = null
            storeInstance = null
        }

    /**
     * Set and read from other threads without the object's lock.
     */
    @Volatile
    var host: LinkHost? = null

    /** Растёт при каждом сохранении списка доверенных устройств. */
    private val versionState = mutableStateOf(0)

    val version: Int get() = versionState.value

    private var vaultInstance: DesktopVault? = null
    private val vault: DesktopVault
        get() = vaultInstance
            ?: DesktopVault(root).also { vaultInstance = it }

    /**
     * Фабрика хранилища ключей устройства. При `garrotec.hardware.keys=false`
     * даёт программное хранилище, иначе — подходящее для этой системы.
     */
    var keyVaultFactory: (File, DesktopVault) -> HardwareKeyVault = { dir, v ->
        if (System.getProperty("garrotec.hardware.keys") == "false") {
            HostKeyVaults.software(dir, v)
        } else {
            HostKeyVaults.forThisSystem(dir, v)
        }
    }

    private var keyVaultInstance: HardwareKeyVault? = null

    private val keyVault: HardwareKeyVault
        get() = keyVaultInstance
            ?: keyVaultFactory(File(root, "keys"), vault)
                .also { keyVaultInstance = it }

    /** Алиас identity в носителе. Переезд корня — другое устройство, другой ключ. */
    private val deviceAlias: String
        get() {
            // The alias is "device-" plus the first 6 bytes of SHA-256 over the lowercased
            // absolute root path, as 12 hex digits. Roots that differ only in letter case get the
            // same alias.
            val id = MessageDigest.getInstance("SHA-256")
                .digest(root.absoluteFile.path.lowercase().toByteArray())
                .take(6).joinToString("") { "%02x".format(it) }
            return "device-$id"
        }

    /**
     * Аппаратная защита, которую даёт хранилище ключей этого хоста.
     *
     * `null` — хранилище недоступно или его защита не аппаратная.
     */
    val hardwareAvailable: KeyProtection?
        get() = runCatching { keyVault.protection() }.getOrNull()
            ?.takeIf { it.hardware }

    /** Чем защищён identity здесь и сейчас. */
    var keyProtection: KeyProtection = KeyProtection.SOFTWARE_SEALED
        private set

    val platform: DevicePlatform = DevicePlatform.current()

    /** Как доверенные устройства хранятся здесь и сейчас. */
    val protection: String get() = vault.protection

    val fingerprint: String get() = DeviceKeys.fingerprint(signer.publicKey)

    val id: String get() = DeviceKeys.id(signer.publicKey)

    private var signerInstance: DeviceSigner? = null

    val signer: DeviceSigner
        @Synchronized
        get() = signerInstance ?: loadSigner().also { signerInstance = it }

    /**
     * Поднять identity в аппаратный ключ. Возвращает новую защиту или `null`,
     * если аппаратного носителя нет или ключ в нём создать не удалось.
     */
    @Synchronized
    fun moveKeyToHardware(): KeyProtection? {
        if (keyProtection.hardware) return keyProtection
        val want = hardwareAvailable ?: return null

        val fresh = runCatching { keyVault.create(deviceAlias, KeyPurpose.SIGN) }
            .getOrNull() ?: return null
        // If the created key's protection differs from what the vault advertised, keep the current
        // signer and leave identity.bin in place.
        if (fresh.protection != want) return null

        // Программный identity больше не нужен: ключ теперь в носителе.
        File(root, "identity.bin").delete()
        signerInstance = fresh
        keyProtection = fresh.protection
        // Свой сертификат выписан для прежнего ключа — сбрасываем.
        store.ownCertificate = null
        save()
        return keyProtection
    }

    /**
     * The sealed identity.bin is tried first. If it won't open or its JSON won't parse, loading
     * falls through, and may end by writing a fresh software key over that file.
     */
    private fun loadSigner(): DeviceSigner {
        val file = File(root, "identity.bin")
        val b64 = Base64.getDecoder()
        // Запечатанный программный identity, если он есть, берётся первым.
        file.takeIf { it.isFile }?.readBytes()?.let(vault::open)
            ?.let { plain ->
                runCatching {
                    val json = JSONObject(String(plain))
                    SoftwareSigner.restore(
                        b64.decode(json.getString("private")),
                        b64.decode(json.getString("public")),
                    )
                }.getOrNull()
            }?.let { old ->
                keyProtection = KeyProtection.SOFTWARE_SEALED
                return old
            }

        // Ключ в носителе: открыть существующий или создать новый.
        val stored = runCatching { keyVault.openOrCreate(deviceAlias, KeyPurpose.SIGN) }
            .onFailure { e ->
                println(
                    "GarrotecLink: хранилище ключей недоступно — ${e.message}; ключ будет программным"
                )
            }.getOrNull()
        // Only a hardware-backed entry is used as the identity. Anything else falls through to a
        // sealed software key.
        if (stored != null && stored.protection.hardware) {
            keyProtection = stored.protection
            return stored
        }
        // Неаппаратная запись в носителе не используется — удаляем её.
        if (stored != null) runCatching { keyVault.delete(deviceAlias) }

        // Новый программный ключ, запечатанный в identity.bin.
        keyProtection = KeyProtection.SOFTWARE_SEALED
        val fresh = SoftwareSigner.generate()
        val json = JSONObject()
            .put("private", Base64.getEncoder().encodeToString(fresh.exportPrivate()))
            .put("public", Base64.getEncoder().encodeToString(fresh.publicKey))
            .toString().toByteArray()
        // The temporary file is created inside root, so the directory must exist first.
        root.mkdirs()
        file.writeAtomically(vault.seal(json))
        return fresh
    }

    private var storeInstance: DeviceStore? = null

    val store: DeviceStore
        @Synchronized
        get() = storeInstance ?: run {
            val file = File(root, "trusted.bin")
            // A missing or unopenable trusted.bin gives a store built from null.
            val json = file.takeIf { it.isFile }?.readBytes()
                ?.let(vault::open)?.toString(Charsets.UTF_8)
            DeviceStore(json).also { storeInstance = it }
        }

    @Synchronized
    fun save() {
        root.mkdirs()
        File(root, "trusted.bin").writeAtomically(vault.seal(store.toJson().toByteArray()))
        // Compose readers of version recompose after each save.
        versionState.value += 1
    }

    /**
     * Пишет через временный файл и переименование, чтобы не оставить
     * усечённый файл при сбое посреди записи.
     */
    private fun File.writeAtomically(bytes: ByteArray) {
        val tmp = File(parentFile, "$name.tmp")
        tmp.writeBytes(bytes)
        // Renaming onto an existing file can fail on some platforms. The target is then briefly
        // absent between delete and the retry.
        if (!tmp.renameTo(this)) {
            // Переименование поверх существующего не удалось — удаляем цель и пробуем снова.
            delete()
            tmp.renameTo(this)
        }
    }

    fun devices(): List<TrustedDevice> = store.all()

    fun revoke(id: String) {
        // An unknown id changes nothing: no save, no host notification.
        if (!store.revoke(id)) return
        // Свой сертификат выписан отозванным устройством — сбрасываем.
        if (store.ownCertificate?.issuerId == id) store.ownCertificate = null
        save()
        // Notify only after the revocation is saved. The revocation is signed with this device's
        // own signer.
        host?.onDeviceRevoked(id, DeviceRevocation.issue(signer, id))
    }

    fun forget(id: String) {
        store.forget(id)
        save()
    }
}
