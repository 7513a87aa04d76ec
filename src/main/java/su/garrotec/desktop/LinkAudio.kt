package su.garrotec.desktop

import java.io.File
import java.io.InputStream
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Встроенный плеер аудио-ссылок: файл читается через [AudioSystem] и играется в [SourceDataLine].
 *  - позиция — это размер уже прочитанного ÷ скорость в байтах;
 *  - пауза останавливает линию, поток при этом не умирает;
 *  - перемотка — это закрыть поток и открыть его заново, пропустив [seekTo] секунд от начала.
 */
object LinkAudio {

    data class State(
        val id: String = "",           // id ссылки, которая сейчас звучит
        val playing: Boolean = false,  // false = пауза (или остановка)
        val loading: Boolean = false,  // файл ещё качается, играть пока нечего
        val position: Float = 0f,      // сколько уже сыграно, секунды
        val duration: Float = 0f,      // длина целиком, секунды (0 — неизвестна)
        val error: String = "",        // почему нельзя сыграть файл как звук
    )

    /** Текущее состояние плеера. */
    val state = MutableStateFlow(State())

    private var worker: Thread? = null

    /** Инкремент при каждой остановке/старте, чтобы брошенные потоки не писали в [state]. */
    @Volatile private var generation = 0

    /** Пауза: поток не умирает, просто перестаёт качать буфер в линию. */
    @Volatile private var paused = false

    /** ≥0 — секунды, с которых нужно начать (перемотка). Сбрасывается после чтения. */
    @Volatile private var seekTo = -1f

    /** Сразу отметить id как «качаем», пока файл ещё не готов. */
    fun waitFor(id: String, duration: Float) {
        stopWorker()
        state.value = State(id = id, loading = true, duration = duration)
    }

    /** Поставить файл на воспроизведение с начала. */
    fun play(id: String, file: File, duration: Float) {
        stopWorker()
        val mine = ++generation
        paused = false
        seekTo = -1f
        state.value = State(id = id, playing = true, duration = duration)
        worker = thread(name = "garrotec-audio", isDaemon = true) {
            play(mine, id, file, duration)
        }
    }

    /** Пауза, не убивая поток. */
    fun pause() {
        paused = true
        state.value = state.value.copy(playing = false)
    }

    /** Продолжить с того же места. */
    fun resume() {
        paused = false
        state.value = state.value.copy(playing = true)
    }

    /** Старт с нуля, либо пауза/продолжение, если именно эта ссылка уже звучит. */
    fun toggle(id: String, file: File, duration: Float) {
        val cur = state.value
        // A finished thread is no longer alive, so toggling the same id after the end restarts it
        // from zero.
        if (cur.id == id && worker?.isAlive == true) {
            if (cur.playing) pause() else resume()
        } else play(id, file, duration)
    }

    /** Перемотка на долю файла (0..1). */
    fun seek(fraction: Float) {
        val dur = state.value.duration
        // Without a known duration, seeking is ignored.
        if (dur <= 0f) return
        seekTo = fraction.coerceIn(0f, 1f) * dur
        state.value = state.value.copy(position = seekTo)
    }

    fun stop() {
        stopWorker()
        state.value = State()
    }

    private fun stopWorker() {
        generation++
        // Сбросить паузу — иначе следующий поток встанет на паузу сам.
        paused = false
        // The old thread is not joined. It exits at its next generation check.
        worker = null
    }

    /**
     * Играет файл с начала; если [playFrom] вернул точку перемотки, поток открывается заново уже
     * с неё. По окончании, если поток ещё актуален, отмечает остановку.
     */
    private fun play(mine: Int, id: String, file: File, duration: Float) {
        var startAt = 0f
        // The loop runs again for each seek that playFrom returns, and stops on null or once this
        // thread is outdated.
        while (generation == mine) {
            val jump = playFrom(mine, file, startAt) ?: break
            startAt = jump
        }
        if (generation == mine) {
            // On natural end the position jumps to the full duration when it is known.
            state.value = state.value.copy(playing = false, position = if (duration > 0) duration else state.value.position)
        }
    }

    /**
     * Сыграть файл с позиции [startAt]. Возвращает секунды, если пользователь перемотал, — тогда
     * [play] открывает поток снова уже оттуда. Возвращает null, когда файл доигран, поток
     * больше не актуален или файл сыграть нельзя.
     */
    private fun playFrom(mine: Int, file: File, startAt: Float): Float? {
        val raw = runCatching { AudioSystem.getAudioInputStream(file) }.getOrElse {
            // Java отказалась читать контейнер/кодек — показываем ошибку.
            state.value = state.value.copy(
                playing = false, loading = false,
                error = "Этот формат окно не читает — сохраните файл и откройте плеером",
            )
            return null
        }
        raw.use { input ->
            // Приводим к 16-битному PCM, который примет SourceDataLine.
            val base = input.format
            // Sixteen-bit little-endian PCM makes a frame channels × 2 bytes. A rate that is not
            // positive (unknown) falls back to 44100, so stereo gives 4-byte frames and 176400
            // bytes per second.
            val pcm = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED, base.sampleRate.takeIf { it > 0f } ?: 44100f,
                16, base.channels, base.channels * 2,
                base.sampleRate.takeIf { it > 0f } ?: 44100f, false,
            )
            val stream = runCatching { AudioSystem.getAudioInputStream(pcm, input) }.getOrElse {
                state.value = state.value.copy(
                    playing = false, loading = false,
                    error = "Звук этого файла окно не разобрало",
                )
                return null
            }
            stream.use { s ->
                val line = runCatching {
                    val info = DataLine.Info(SourceDataLine::class.java, pcm)
                    (AudioSystem.getLine(info) as SourceDataLine).apply {
                        open(pcm); start()
                    }
                }.getOrElse {
                    // Линия занята другим приложением (или устройства нет вовсе).
                    state.value = state.value.copy(
                        playing = false, loading = false,
                        error = "Звуковое устройство занято",
                    )
                    return null
                }
                // Байтов в секунде — переводит прочитанное в позицию, а позицию перемотки в байты.
                val bytesPerSec = pcm.frameRate * pcm.frameSize
                // Skipping happens by reading and discarding decoded PCM, so seeking far into a
                // long file costs time proportional to the target position.
                if (startAt > 0f) skip(s, (startAt * bytesPerSec).toLong())

                var position = startAt
                val buf = ByteArray(16_384)
                var silent = false
                try {
                    while (generation == mine) {
                        // Seek is checked before pause, so a seek while paused still reopens the
                        // stream at the new point. The stored target is cleared here so it is
                        // acted on only once.
                        val seek = seekTo
                        if (seek >= 0f) {
                            seekTo = -1f
                            return seek
                        }
                        if (paused) {
                            if (!silent) { line.stop(); silent = true }
                            // Не крутить CPU и не рвать поток — просто ждём сигнала к продолжению.
                            Thread.sleep(40)
                            continue
                        }
                        if (silent) { line.start(); silent = false }

                        val n = s.read(buf, 0, buf.size)
                        if (n <= 0) break
                        line.write(buf, 0, n)
                        // Each full 16384-byte buffer at 176400 bytes/s advances the position by
                        // about 0.093 s.
                        position += n / bytesPerSec
                        // Checked again because a blocking write can outlast a stop or a new play,
                        // and a stale thread must not overwrite the newer state.
                        if (generation == mine) {
                            state.value = state.value.copy(loading = false, position = position, error = "")
                        }
                    }
                    // Drain only on natural end. A superseded or paused thread skips it so it does
                    // not block waiting for buffered audio.
                    if (generation == mine && !paused) line.drain()
                } finally {
                    // Errors from stop/close are swallowed so they cannot replace the return value
                    // or the exception in flight.
                    runCatching { line.stop(); line.close() }
                }
                return null
            }
        }
    }

    /** Пропустить [bytes] чтением из потока — для перемотки. */
    private fun skip(stream: InputStream, bytes: Long) {
        val scratch = ByteArray(16_384)
        var left = bytes
        while (left > 0) {
            val n = stream.read(scratch, 0, minOf(scratch.size.toLong(), left).toInt())
            // If the stream ends before the target, the next read returns nothing and playback
            // finishes.
            if (n <= 0) return
            left -= n
        }
    }
}
