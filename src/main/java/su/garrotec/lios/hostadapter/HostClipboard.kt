package su.garrotec.lios.hostadapter

/** Текстовый буфер обмена ОС. */
interface HostClipboard {
    val via: String

    /** Текст из буфера; `null` — буфер пуст или прочитать не удалось. */
    fun read(): String?

    fun write(text: String): Boolean
}
