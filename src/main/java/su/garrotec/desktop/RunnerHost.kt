package su.garrotec.desktop

import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import su.garrotec.desktop.lios.DesktopVault
import kotlin.concurrent.thread

/**
 * Держит запущенную программу показа: дочерний процесс `java` с
 * модулем запуска и обмен JSON-строками с ним.
 *
 * Связь идёт по loopback-TCP на эфемерном порту; дочерний процесс
 * предъявляет в hello одноразовый токен, выданный ему при запуске.
 */
class RunnerHost(
    private val runtimeJava: File,
    private val runnerJar: File,
) {
    /** Программа прислала «tool»; тело уже разобрано в JSON. */
    var onTool: ((JSONObject) -> Unit)? = null

    /** Программа позвала Ядро. */
    var onCall: ((id: Int, method: String, params: String) -> Unit)? = null

    /** Программа прислала непустые данные. */
    var onData: ((payload: String) -> Unit)? = null

    /** Дочерняя программа закрылась сама или умерла. */
    var onClosed: ((reason: String) -> Unit)? = null

    private var process: Process? = null

    private var writer: BufferedWriter? = null

    private var socket: Socket? = null

    /** The current run's flag; each start gets a new one, so the threads of an earlier run never end this one. */
    private var closed = AtomicBoolean(false)

    /** Есть ли всё нужное для запуска — среда и модуль. */
    val available: Boolean get() = runtimeJava.isFile && runnerJar.isFile

    /** Подключилась ли программа: до этого [deliver] тела отбрасывает. */
    val connected: Boolean get() = writer != null

    /**
     * Поднимает дочерний процесс и открывает в нём [dir].
     * Возвращает ошибку или `null`, если всё пошло.
     */
    fun start(dir: File, title: String): String? {
        if (!runtimeJava.isFile) {
            return "нет среды показа программ: ${runtimeJava.absolutePath}"
        }
        if (!runnerJar.isFile) {
            return "не собран модуль запуска: ${runnerJar.absolutePath}"
        }
        // stop() leaves the old run's flag set, so the old run's threads stay shut out; the new run
        // gets a fresh flag, or finish() would ignore it and never report its end.
        stop()
        val run = AtomicBoolean(false).also { closed = it }
        // 24 random bytes encode to a 32-character URL-safe token, so an empty or missing token in
        // hello never matches.
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        // Порт занимаем до запуска: его номер передаётся дочернему процессу.
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val proc = runCatching {
            ProcessBuilder(
                runtimeJava.absolutePath,
                "--add-modules", "jcef",
                "--enable-native-access=jcef",
                "-Dfile.encoding=UTF-8",
                "-Dstdout.encoding=UTF-8",
                "-Dstderr.encoding=UTF-8",
                "-cp", runnerJar.absolutePath,
                "su.garrotec.runner.MainKt",
                "--port", server.localPort.toString(),
                "--token", token,
            ).redirectErrorStream(true).start()
        }.getOrElse {
            server.close()
            return "не удалось запустить: ${it.message ?: it.javaClass.simpleName}"
        }
        process = proc
        Thread({ accept(server, token, dir, title, run) }, "garrotec-runner-host").apply {
            isDaemon = true
        }.start()
        Thread({ drain(proc, run) }, "garrotec-runner-log").apply { isDaemon = true }.start()
        return null
    }

    /** Отдаёт программе тело сообщения «deliver». */
    fun deliver(body: String) {
        // Until the token is checked and "open" is sent, and after closing, writer is null and
        // the body is dropped.
        val out = writer ?: return
        send(out, JSONObject().put("t", "deliver").put("body", body))
    }

    fun stop() {
        if (closed.getAndSet(true)) {
            return
        }
        // "close" is sent before the socket closes, so the child can end on its own first.
        writer?.let { out -> runCatching { send(out, JSONObject().put("t", "close")) } }
        runCatching { socket?.close() }
        // The child gets a moment to end on its own before it is stopped.
        process?.let { p -> thread(isDaemon = true) { if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroy() } }
        writer = null
        socket = null
        process = null
    }

    private fun accept(server: ServerSocket, token: String, dir: File, title: String, run: AtomicBoolean) {
        // The server socket closes after this block, so only the first connection is accepted and
        // the port is released.
        server.use { srv ->
            srv.soTimeout = 30_000
            // With the 30 s timeout, accept() throws if the child has not connected by then.
            val sock = runCatching { srv.accept() }.getOrElse {
                finish("программа показа не подключилась", run)
                return
            }
            socket = sock
            val input = BufferedReader(
                InputStreamReader(sock.getInputStream(), Charsets.UTF_8),
            )
            val out = BufferedWriter(
                OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8),
            )
            // Программу открываем только после проверки токена из hello.
            val hello = readLine(input)
            if (hello == null || hello.optString("t") != "hello" ||
                hello.optString("token") != token
            ) {
                finish("в порт постучался кто-то чужой", run)
                runCatching { sock.close() }
                return
            }
            send(out, JSONObject().put("t", "open").put("dir", dir.absolutePath).put("title", title))
            writer = out
            while (true) {
                val msg = readLine(input) ?: break
                when (msg.optString("t")) {
                    "tool" -> runCatching { JSONObject(msg.optString("body")) }.getOrNull()
                        ?.let { onTool?.invoke(it) }
                    "call" -> onCall?.invoke(
                        msg.optInt("id"),
                        msg.optString("method"),
                        msg.optString("params"),
                    )
                    "data" -> msg.optString("payload").takeIf { it.isNotBlank() }
                        ?.let { onData?.invoke(it) }
                    "closed" -> break
                }
            }
            // An empty reason means the session ended normally.
            finish("", run)
        }
    }

    /** Печатает вывод дочернего процесса и сообщает о его ненулевом коде выхода. */
    private fun drain(proc: Process, run: AtomicBoolean) {
        // The output is read until the child exits, so a full pipe never blocks it. Errors arrive
        // here too through redirectErrorStream.
        proc.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (line.isNotBlank()) println("runner: $line")
            }
        }
        // If the wait is interrupted, the code counts as 0 and nothing is reported.
        val code = runCatching { proc.waitFor() }.getOrDefault(0)
        // After stop() the exit code is not reported, since destroy() may end the child with a
        // nonzero code.
        if (code != 0 && !run.get()) {
            finish("программа закрылась с ошибкой ($code)", run)
        }
    }

    /**
     * Only the first caller among stop(), the read loop and drain() of [run] gets through. onClosed
     * fires at most once per start and never after stop(). A child still running, such as one that
     * never connected or gave a wrong token, gets the same moment as in stop() and is then stopped.
     */
    private fun finish(reason: String, run: AtomicBoolean) {
        if (run.getAndSet(true)) {
            return
        }
        writer = null
        runCatching { socket?.close() }
        socket = null
        process?.let { p -> thread(isDaemon = true) { if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroy() } }
        process = null
        onClosed?.invoke(reason)
    }

    private fun send(out: BufferedWriter, message: JSONObject) {
        // The read thread and callers of deliver() write to the same writer. The lock keeps each
        // line whole.
        synchronized(out) {
            out.write(message.toString())
            out.write("\n")
            out.flush()
        }
    }

    private fun readLine(reader: BufferedReader): JSONObject? {
        val line = runCatching { reader.readLine() }.getOrNull() ?: return null
        // An unparseable line becomes an empty object, so the loop skips it. Only end of stream or
        // a read error returns null and ends the session.
        return runCatching { JSONObject(line) }.getOrDefault(JSONObject())
    }

    companion object {
        /** Где по умолчанию лежит среда показа. */
        fun defaultRuntime(): File =
            File(System.getProperty("user.home"), ".garrotec/runtime/bin/${if (DesktopVault.isWindows()) "java.exe" else "java"}")

        /** Модуль запуска: рядом в исходниках или пакетом вместе с Ядром. */
        fun defaultRunner(): File {
            System.getProperty("garrotec.runner.jar")?.let {
                File(it).takeIf { f -> f.isFile }?.let { f -> return f }
            }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            // This checks user.dir and up to four parents. It stops early at the filesystem root.
            repeat(5) {
                dir?.let { d ->
                    val built = File(d, "runner/build/libs/garrotec-runner.jar")
                    if (built.isFile) return built
                    val packaged = File(d, "garrotec-runner.jar")
                    if (packaged.isFile) return packaged
                    dir = d.parentFile
                }
            }
            // This path may not exist, and then available is false.
            return File(System.getProperty("user.dir"), "runner/build/libs/garrotec-runner.jar")
        }
    }
}
