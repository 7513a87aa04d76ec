package su.garrotec.lios.host

import java.io.InputStream

/**
 * Источник обновлений: откуда взять сами байты.
 */
interface UpdateSource {
    /** Имя источника. */
    val name: String

    /** Байты манифеста. */
    fun manifest(): ByteArray

    /** Поток архива по пути из манифеста. */
    fun archive(file: String): InputStream
}
