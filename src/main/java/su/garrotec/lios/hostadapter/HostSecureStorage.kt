package su.garrotec.lios.hostadapter

/** Запечатывание данных ключом этого компьютера. */
interface HostSecureStorage {
    fun seal(plain: ByteArray): ByteArray

    /** `null` — не удалось открыть. */
    fun open(sealed: ByteArray): ByteArray?
}
