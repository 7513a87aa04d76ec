/*
 * Plays audio bytes through a javax.sound Clip that keeps sounding after play returns. Only the
 * latest clip is held, and a new play or stop releases it.
 */
package su.garrotec.lios.host

import java.io.ByteArrayInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import su.garrotec.lios.hostadapter.HostSound

/** [HostSound] через javax.sound — звук из байтов, воспроизведение в фоне. */
class JavaSound : HostSound {
    override val via = "javax.sound"

    /**
     * Volatile so that a stop on another thread sees the clip set by play.
     */
    @Volatile
    private var clip: Clip? = null

    override fun play(bytes: ByteArray): Boolean = runCatching {
        stop()
        val c = AudioSystem.getClip()
        c.open(AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes)))
        c.start()
        // The clip is stored only after start succeeds.
        clip = c
        true
    }.getOrDefault(false)

    override fun stop() {
        clip?.let { runCatching { it.stop() }; runCatching { it.close() } }
        clip = null
    }
}
