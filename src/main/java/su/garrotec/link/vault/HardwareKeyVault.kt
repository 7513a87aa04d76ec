package su.garrotec.link.vault

/**
 * Аппаратное хранилище ключей этого устройства. Реализация живёт в платформенном
 * коде; ядро работает с ним только через этот интерфейс.
 */
interface HardwareKeyVault {
    val name: String

    /** Вид защиты ключей в этом хранилище. */
    fun protection(): KeyProtection

    /** Открыть ключ, если уже создан; `null`, если такого ключа ещё нет на устройстве. */
    fun open(alias: String, purpose: KeyPurpose): VaultKey?

    /** Создать новый ключ в хранилище. */
    fun create(alias: String, purpose: KeyPurpose): VaultKey

    /** Открыть существующий ключ или создать новый. */
    fun openOrCreate(alias: String, purpose: KeyPurpose): VaultKey =
        open(alias, purpose) ?: create(alias, purpose)

    /**
     * After deletion, open returns null for this alias until create makes a new key under it.
     */
    fun delete(alias: String)
}
