package su.garrotec.lios.store

/** Откуда Магазин берёт подписанный каталог и пакеты. Ошибки — [StoreException]. */
interface StoreSource {
    /** Имя источника для сообщений. */
    val name: String

    /** Байты подписанного `catalog.lsc`. */
    fun catalog(): ByteArray

    /** Байты пакета `.lapp` по имени файла из каталога. */
    fun pkg(file: String): ByteArray
}
