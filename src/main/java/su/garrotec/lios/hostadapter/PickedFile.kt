package su.garrotec.lios.hostadapter

/** Файл, выбранный в окне выбора: имя без пути и содержимое. */
class PickedFile(val name: String, val bytes: ByteArray)
