package su.garrotec.lios.hostadapter

/** Воспроизведение звука из байтов. */
interface HostSound {
    val via: String

    fun play(bytes: ByteArray): Boolean

    fun stop()
}
