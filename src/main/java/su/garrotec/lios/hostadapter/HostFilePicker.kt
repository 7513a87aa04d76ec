package su.garrotec.lios.hostadapter

/** Системное окно выбора файла; оба вызова ждут, пока пользователь его закроет. */
interface HostFilePicker {
    val via: String

    /** Выбранный файл целиком; `null` — отмена, слишком большой файл или сбой. */
    fun open(title: String, mime: String): PickedFile?

    fun save(title: String, suggestedName: String, bytes: ByteArray): Boolean
}
