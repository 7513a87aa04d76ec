package su.garrotec.desktop.lios

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Мост к отдельному процессу ячейки LiOS поверх пары stdin/stdout:
 * каждая строка — одно JSON-сообщение.
 *
 * [onMessage]/[onExit] вызываются с фоновых потоков (читающего stdout и
 * ждущего завершения) и передаются через [dispatch], по умолчанию
 * `SwingUtilities.invokeLater`, то есть на EDT.
 */
class DesktopCell(
    private val onMessage: (JSONObject, Int) -> Unit,
    private val onExit: (code: Int, stderr: String) -> Unit,
    private val dispatch: (Runnable) -> Unit = { SwingUtilities.invokeLater(it) },
) {
    // Volatile because pid and alive are read from threads other than the one calling start.
    @Volatile
    private var process: Process? = null
    private var writer: BufferedWriter? = null
    private val stderrTail = ArrayDeque<String>()

    val pid: Long get() = process?.pid() ?: 0L

    val alive: Boolean get() = process?.isAlive == true

    /** `null` при успехе, иначе понятное сообщение об ошибке запуска. */
    fun start(load: JSONObject, memoryMb: Int): String? {
        val proc = runCatching {
            ProcessBuilder(command(memoryMb)).redirectErrorStream(false).start()
        }.getOrElse { return "ячейка не запустилась: ${it.message ?: it.javaClass.simpleName}" }

        process = proc
        writer = BufferedWriter(OutputStreamWriter(proc.outputStream, Charsets.UTF_8))

        thread(name = "lios-cell-out", isDaemon = true) {
            proc.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    // Слишком длинная строка не разбирается, сообщается только её длина.
                    if (line.length > MAX_LINE) {
                        dispatch.invoke { onMessage(JSONObject().put("t", "oversize"), line.length) }
                        continue
                    }
                    // Lines that are not valid JSON are dropped without notice.
                    val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
                    // The size passed on is the decoded line length in chars.
                    val size = line.length
                    dispatch.invoke { onMessage(msg, size) }
                }
            }
        }
        val errReader = thread(name = "lios-cell-err", isDaemon = true) {
            proc.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    // Хранятся последние 20 строк stderr, каждая не длиннее 300 символов.
                    synchronized(stderrTail) {
                        stderrTail.addLast(line.take(300))
                        while (stderrTail.size > 20) stderrTail.removeFirst()
                    }
                }
            }
        }
        thread(name = "lios-cell-exit", isDaemon = true) {
            // If the wait is interrupted, -1 is reported as the exit code.
            val code = runCatching { proc.waitFor() }.getOrDefault(-1)
            // The last lines an exiting cell wrote are read before the tail is taken.
            runCatching { errReader.join(1_000) }
            val tail = synchronized(stderrTail) { stderrTail.joinToString("\n") }
            dispatch.invoke { onExit(code, tail) }
        }
        send(load)
        return null
    }

    fun send(json: JSONObject) {
        // Before start there is no writer, so the message is dropped.
        val out = writer ?: return
        // Serialised so that lines from several threads never interleave; write errors, such as
        // after stdin is closed, are swallowed.
        synchronized(this) {
            runCatching {
                out.write(json.toString())
                out.newLine()
                out.flush()
            }
        }
    }

    /** Вежливая остановка: `stop`, закрытие stdin, до 500 мс ожидания, потом принудительное завершение. */
    fun stop() {
        val proc = process ?: return
        // stop has to go out before stdin is closed, or the send would be lost.
        send(JSONObject().put("t", "stop"))
        runCatching { writer?.close() }
        // The wait runs on its own thread so the caller is not blocked for 500 ms.
        thread(name = "lios-cell-stop", isDaemon = true) {
            runCatching {
                if (!proc.waitFor(500, TimeUnit.MILLISECONDS)) proc.destroyForcibly()
            }
        }
    }

    companion object {
        const val MAX_LINE = 32 * 1024 * 1024

        fun command(memoryMb: Int): List<String> {
            // An empty command, or a binary whose name starts with "java", falls through to
            // launching a fresh JVM.
            val handleCommand = ProcessHandle.current().info().command().orElse("")
            val handleName = File(handleCommand).name.lowercase()
            if (handleCommand.isNotEmpty() && !handleName.startsWith("java")) {
                // Собственный исполняемый файл (не java): перезапуск себя в режиме ячейки.
                return listOf(handleCommand, LiosCellMain.FLAG)
            }
            // Иначе — новая JVM с тем же classpath и главным классом ячейки.
            val java = File(System.getProperty("java.home"), "bin/${if (DesktopVault.isWindows()) "java.exe" else "java"}").absolutePath
            // Example: 64 MB gives 64*4+96 = 352 MB of heap, 8 MB is raised to the 128 floor, and
            // 400 MB (1696) is capped at 1536.
            val heap = (memoryMb * 4 + 96).coerceIn(128, 1536)
            return listOf(
                java,
                "-Xmx${heap}m",
                "-Dfile.encoding=UTF-8",
                "-Dstdout.encoding=UTF-8",
                "-cp",
                System.getProperty("java.class.path"),
                "-Djava.awt.headless=true",
                "su.garrotec.desktop.lios.LiosCellMain",
            )
        }
    }
}
