package su.garrotec.desktop.lios

import java.io.BufferedReader
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.PrintStream
import java.lang.management.ManagementFactory
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.json.JSONObject
import su.garrotec.lios.CellRuntime
import su.garrotec.lios.FormFactor
import su.garrotec.lios.LappPackage

/**
 * Режим ячейки: исполняет одно приложение .lapp. Флаг этого режима — [FLAG].
 *
 * Родитель и ячейка обмениваются строками JSON через stdin/stdout.
 *
 * Сообщения «родитель → ячейка»:
 * load{pkg,data,storage,platform,form,state?,memoryMb,storageLimit} — принять пакет и запустить приложение
 * event{kind,id,value}                                   — доставить событие в .lapp
 * share{bytes,name}                                      — файл из системного диалога; попадает в share-токен
 * stop{}                                                 — выйти
 *
 * «ячейка → родитель»:
 * ready{pid}                                            — пакет принят
 * ui{json}                                              — дерево для показа
 * log{text}                                             — журнал .lapp
 * request{id,cap,arg}                                   — запрос разрешения
 * stored{key,value}                                     — приложение сохранило значение
 * fs_write{path,bytes}  /  fs_delete{path}              — файл приложения изменился
 * net_send{data}  /  net_post{data}                     — исходящие данные сети
 * state{bytes}                                          — снимок состояния приложения
 * stats{memory,instructions,data,temp,shared,cpu,throttled,files,net,tasks}
 *                                                       — телеметрия .lapp
 * error{text}                                           — ошибка, показать родителю
 */
object LiosCellMain {

    const val FLAG = "--lios-cell"

    @JvmStatic
    fun main(args: Array<String>) {
        run()
    }

    fun run(): Nothing {
        // Autoflush is on, so each protocol line reaches the parent immediately. The stream is
        // built before setOut, so it keeps the real stdout.
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
        // посторонний вывод в System.out уходит в stderr, протокол идёт только через out
        System.setOut(System.err)

        // All messages, timer ticks and live frames run on this one thread, so runtime calls never
        // overlap. Only the watchdog reads the cell from another thread, through the volatile
        // fields.
        val worker = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "lios-cell")
        }
        val cell = Cell(out, worker)

        // сторож. Крутится отдельно от основного цикла: цикл может быть и сам тем, что завис.
        // Если счётчик исполнения не двигается дольше WATCHDOG_MS в течение одного вызова, процесс ячейки останавливается.
        val watchdog = Thread({
            var seen = -1L
            while (true) {
                Thread.sleep(500)
                val now = cell.runtime?.progress ?: -1L
                // Any movement of the progress counter restarts the clock for the current call.
                // WATCHDOG_MS therefore measures time without progress, not the total length of
                // the call. With no runtime the counter reads -1.
                // The check and the write hold the cell's lock, as the worker's reset does, so a
                // call that ends in between is not marked as running again.
                if (now != seen) {
                    seen = now
                    synchronized(cell) { if (cell.callStartedAt != 0L) cell.callStartedAt = System.currentTimeMillis() }
                }

                val started = cell.callStartedAt
                if (started != 0L && System.currentTimeMillis() - started > WATCHDOG_MS) {
                    cell.send(JSONObject().put("t", "error")
                        .put("text", "Приложение зависло и остановлено сторожем ячейки"))
                    // The pause gives the error line a moment to reach the parent, since halt
                    // skips shutdown hooks and exits at once.
                    Thread.sleep(150)
                    Runtime.getRuntime().halt(3)
                }
            }
        }, "lios-watchdog").apply { isDaemon = true }
        watchdog.start()

        val input = BufferedReader(InputStreamReader(System.`in`, Charsets.UTF_8))
        while (true) {
            val line = input.readLine()
            if (line == null) {
                // stdin закрылся — ячейке пора выйти
                Runtime.getRuntime().halt(0)
                exitProcess(0)
            }
            // A line that is not valid JSON is dropped without any reply.
            val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
            // Сообщения обрабатываются по одному в единственном воркере, приём строк при этом не блокируется.
            worker.execute { cell.handle(msg) }
        }
    }

    /** Жив ли один вызов .lapp дольше этого — считаем зависшим. */
    private const val WATCHDOG_MS = 8_000L

    private class Cell(
        private val out: PrintStream,
        private val worker: ScheduledExecutorService,
    ) {
        @Volatile
        var runtime: CellRuntime? = null
            private set

        /** С какого момента сейчас выполняется один вызов .lapp; 0, если ничего.*/
        @Volatile
        var callStartedAt: Long = 0
        private var tick: ScheduledFuture<*>? = null
        private val b64 = Base64.getEncoder()
        private val unb64 = Base64.getDecoder()

        /**
         * The watchdog thread also sends, so the lock keeps lines from interleaving.
         */
        fun send(json: JSONObject) = synchronized(out) { out.println(json.toString()) }

        fun handle(msg: JSONObject) {
            when (msg.optString("t")) {
                "load" -> load(msg)
                "event" -> guarded {
                    runtime?.event(msg.optString("kind"), msg.optString("id"), msg.optString("value"))
                }
                // Отданный .lapp'у диалогом файл кладётся здесь, ядром, а не приложением; приложению приходит только путь.
                "share" -> {
                    val bytes = runCatching { unb64.decode(msg.optString("bytes")) }.getOrNull()
                    // An empty name means failure: the bytes did not decode, there is no runtime,
                    // or share returned null. The app then gets a denied event instead of a path.
                    val name = if (bytes == null) ""
                    else runtime?.fs?.share(msg.optString("name"), bytes) ?: ""
                    guarded {
                        if (name.isEmpty()) runtime?.event("denied", "file.open.selected", "файл не дошёл до ячейки")
                        else runtime?.event("cap", "file.open.selected", name)
                    }
                }
                "stop" -> Runtime.getRuntime().halt(0)
            }
        }

        private fun load(msg: JSONObject) {
            val pkgBytes = runCatching { unb64.decode(msg.optString("pkg")) }.getOrNull()
            if (pkgBytes == null) {
                send(JSONObject().put("t", "error").put("text", "Пакет не дошёл до ячейки"))
                return
            }
            val pkg = runCatching { LappPackage.read(pkgBytes, emptySet()) }.getOrElse {
                send(JSONObject().put("t", "error").put("text", it.message ?: "Пакет не прошёл проверку в ячейке"))
                return
            }

            val data = HashMap<String, ByteArray>()
            msg.optJSONObject("data")?.let { arr ->
                for (k in arr.keySet()) runCatching { data[k] = unb64.decode(arr.getString(k)) }
            }
            val storage = HashMap<String, String>()
            msg.optJSONObject("storage")?.let { arr ->
                for (k in arr.keySet()) storage[k] = arr.optString(k)
            }

            val host = object : CellRuntime.Host {
                override fun ui(json: String) { send(JSONObject().put("t", "ui").put("json", json)) }
                // Log text is cut to 500 characters before it is sent.
                override fun log(text: String) { send(JSONObject().put("t", "log").put("text", text.take(500))) }
                override fun request(id: Int, capability: String, argument: String) {
                    send(JSONObject().put("t", "request").put("id", id).put("cap", capability).put("arg", argument))
                }
                override fun stored(key: String, value: String) {
                    send(JSONObject().put("t", "stored").put("key", key).put("value", value))
                }
                override fun dataWritten(path: String, bytes: ByteArray) {
                    send(JSONObject().put("t", "fs_write").put("path", path).put("bytes", b64.encodeToString(bytes)))
                }
                override fun dataDeleted(path: String) { send(JSONObject().put("t", "fs_delete").put("path", path)) }
                override fun timer(ms: Long) {
                    // Each call replaces the previous timer. A value of zero or less only cancels
                    // it.
                    tick?.cancel(false)
                    tick = if (ms > 0) worker.schedule({
                        guarded { runtime?.event("tick", "", "") }
                    }, ms, TimeUnit.MILLISECONDS) else null
                }
                override fun liveWake(ms: Long) {
                    // живой кадр планируется отдельно и не трогает таймер приложения
                    worker.schedule({ guarded { runtime?.liveTick() } }, ms, TimeUnit.MILLISECONDS)
                }
                override fun netSend(data: String) {
                    send(JSONObject().put("t", "net_send").put("data", data))
                }
                override fun netPost(data: String) {
                    send(JSONObject().put("t", "net_post").put("data", data))
                }
                override fun statePut(state: ByteArray) {
                    send(JSONObject().put("t", "state").put("bytes", b64.encodeToString(state)))
                }
            }

            val started = runCatching {
                val limit = msg.optInt("memoryMb", 16)
                // With the default of 262144, storageKb in the limits becomes 262144 / 1024 = 256.
                val storageLimit = msg.optInt("storageLimit", 262144)
                // Бюджет процессора считается по процессорному времени потока, если JVM его даёт, иначе по настенным часам
                val threads = ManagementFactory.getThreadMXBean()
                // An unknown or missing platform falls back to desktop, and an unknown form falls
                // back to FormFactor.DESKTOP.
                val platform = msg.optString("platform").takeIf { it in LappPackage.PLATFORMS } ?: "desktop"
                val factor = FormFactor.entries.firstOrNull { it.id == msg.optString("form") } ?: FormFactor.DESKTOP
                CellRuntime(
                    module = pkg.module,
                    memoryMb = limit,
                    storage = storage,
                    storageLimitBytes = storageLimit,
                    host = host,
                    assets = pkg.appFiles(platform, factor),
                    data = data,
                    savedState = msg.optString("state").takeIf { it.isNotEmpty() }
                        ?.let { runCatching { unb64.decode(it) }.getOrNull() },
                    limits = pkg.manifest.resources.copy(
                        memoryMb = limit,
                        storageKb = storageLimit / 1024,
                    ),
                    cpuClock = {
                        if (threads.isCurrentThreadCpuTimeSupported) threads.currentThreadCpuTime
                        else System.nanoTime()
                    },
                    sleeper = { ms ->
                        // спящее приложение — не завис, иначе сторож убьёт его ровно в тот момент, когда оно ждёт
                        synchronized(this@Cell) { if (callStartedAt != 0L) callStartedAt += ms }
                        Thread.sleep(ms)
                    },
                )
            }.getOrElse {
                send(JSONObject().put("t", "error")
                    .put("text", "Программа не прошла проверку WebAssembly: ${it.message ?: it.javaClass.simpleName}"))
                return
            }
            // Runtime is set only after construction succeeds, and ready is sent only after that.
            runtime = started

            send(JSONObject().put("t", "ready").put("pid", ProcessHandle.current().pid()))
            guarded { runtime?.start() }
        }

        /** Один вызов .lapp. Исключение наружу не выходит: родителю уходит error, среда сбрасывается, таймер отменяется. */
        private fun guarded(body: () -> Unit) {
            // Between calls the value is 0, which keeps the watchdog idle. The sleep callback
            // shifts this value forward while a call is running.
            callStartedAt = System.currentTimeMillis()
            try {
                body()
            } catch (e: CellRuntime.BudgetExceeded) {
                send(JSONObject().put("t", "error").put("text", e.message ?: "Лимит процессора"))
                // Dropping the runtime makes later events and ticks no-ops. The process stays
                // alive until stop, a new load, or stdin closing.
                runtime = null; tick?.cancel(false)
            } catch (t: Throwable) {
                send(JSONObject().put("t", "error").put("text", "Приложение упало: ${t.message ?: t.javaClass.simpleName}"))
                runtime = null; tick?.cancel(false)
            } finally {
                // The value is reset even on failure. Otherwise the watchdog would keep counting
                // after the call had ended.
                synchronized(this) { callStartedAt = 0 }
            }
            // телеметрия уходит после каждого вызова, если среда ещё жива
            runtime?.let { rt ->
                val u = rt.usage()
                send(JSONObject().put("t", "stats")
                    .put("memory", rt.memoryBytes)
                    .put("instructions", rt.totalInstructions)
                    .put("data", rt.fs.dataBytes)
                    .put("temp", rt.fs.tempBytes)
                    .put("shared", rt.fs.sharedCount)
                    .put("cpu", u.cpuPercent)
                    .put("throttled", u.throttledMs)
                    .put("files", u.files)
                    .put("net", u.netBytes)
                    .put("tasks", u.tasks))
            }
        }
    }
}
