package su.garrotec.lios.store

/** Последний принятый подписанный каталог, байт в байт. */
interface CatalogCache {
    fun read(): ByteArray?

    fun write(signed: ByteArray)
}
