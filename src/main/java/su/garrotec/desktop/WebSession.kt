/*
 * Serves a browser front end for a LinkHost session over loopback HTTP. Every request enters
 * handle, which applies host, origin and fetch-site checks. Under /api/ it also requires a bearer
 * token that exists only in the launch URL fragment, then dispatches to handlers that either read
 * host.state.value or call host commands. Uploads and shares are serialized on uploadLock and
 * charge one session byte counter. After start, a clock thread closes the session when the API has
 * been idle too long or the host reaches CLOSED; close tears everything down, deletes root and
 * releases awaitClosed.
 */
package su.garrotec.desktop

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the root directory: it is created in init and restricted to the owner where POSIX
 * permissions work (runCatching ignores failure elsewhere), and it is deleted recursively in
 * close.
 */
internal class WebSession(
    internal val host: LinkHost,
    private val root: File,
    private val idleMillis: Long = TimeUnit.MINUTES.toMillis(2),
) : AutoCloseable {
    /**
     * 32 random bytes encoded as base64url without padding give a 43-character token. Browsers do
     * not send the fragment part of a URL to the server, so the page script must read it from
     * launchUrl and send it back as a Bearer header.
     */
    private val token = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16)
    /**
     * Daemon threads so the HTTP workers never keep the JVM alive on their own.
     */
    private val workers = Executors.newFixedThreadPool(4) { Thread(it, "garrotec-web-http").apply { isDaemon = true } }
    /**
     * Runs the idle check and also runs close off the worker threads.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "garrotec-web-idle").apply { isDaemon = true } }
    private val finished = CountDownLatch(1)
    private val closed = AtomicBoolean(false)
    private val uploadLock = Any()
    /**
     * Bytes accepted by upload and share over the whole session; read and written only under
     * uploadLock.
     */
    private var uploadedBytes = 0L
    /**
     * Monotonic time of the last authenticated API request or upload chunk; volatile because
     * workers write it and the clock thread reads it.
     */
    @Volatile private var lastSeen = System.nanoTime()
    /**
     * Exact Host header every request must carry; it is built after http exists so the chosen port
     * is known.
     */
    private val authority = "127.0.0.1:${http.address.port}"

    val origin = "http://$authority"
    val launchUrl = "$origin/#$token"

    init {
        root.mkdirs()
        runCatching {
            Files.setPosixFilePermissions(
                root.toPath(),
                PosixFilePermissions.fromString("rwx------"),
            )
        }
        // A single context at "/" routes every path through handle, so the checks there cannot be
        // bypassed by any path.
        http.executor = workers
        http.createContext("/") { handle(it) }
    }

    /**
     * The host is started and marked careful before the server accepts requests. The idle check
     * first runs after 5 s and then every 5 s, so with the default 2 minutes the session closes
     * between 120 and about 125 s after the last API activity.
     */
    fun start() {
        host.start()
        host.careful = true
        http.start()
        clock.scheduleAtFixedRate({
            // nanoTime differences are immune to wall-clock changes.
            val expired = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSeen) > idleMillis
            val gone = host.state.value.phase == LinkHost.Phase.CLOSED
            if (expired || gone) close()
        }, 5, 5, TimeUnit.SECONDS)
    }

    fun awaitClosed() {
        finished.await()
    }

    /**
     * Rejected is turned into a JSON error with this status by handle.
     */
    private fun requireRequest(ok: Boolean, status: Int, message: String) {
        if (!ok) throw Rejected(status, message)
    }

    /**
     * Security headers are set first so error responses carry them too. The host, origin and
     * fetch-site checks apply to static assets as well; the token check applies only to /api/.
     */
    private fun handle(x: HttpExchange) {
        try {
            headers(x)
            requireRequest(!closed.get(), 410, "Сессия завершена")
            requireRequest(x.requestHeaders.getFirst("Host") == authority, 403, "Недопустимый адрес")
            val fetchOrigin = x.requestHeaders.getFirst("Origin")
            // A missing Origin is allowed here because plain navigations and many same-origin GETs
            // omit it.
            requireRequest(fetchOrigin == null || fetchOrigin == origin, 403, "Другой источник")
            // A missing header passes, as do same-origin and none; only cross-site and same-site
            // are refused.
            requireRequest(
                x.requestHeaders.getFirst("Sec-Fetch-Site") !in setOf("cross-site", "same-site"),
                403, "Другой сайт",
            )

            val path = x.requestURI.path
            if (path.startsWith("/api/")) {
                // A missing header yields an empty string, which can never match the token.
                // removePrefix leaves a value without "Bearer " unchanged, so the bare token also
                // matches.
                val supplied = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
                requireRequest(
                    MessageDigest.isEqual(supplied.toByteArray(), token.toByteArray()),
                    401, "Откройте ссылку текущей сессии",
                )
                // State-changing API calls must carry the exact Origin, which is stricter than the
                // earlier check that allows it to be absent.
                if (x.requestMethod != "GET") {
                    requireRequest(fetchOrigin == origin, 403, "Требуется локальный источник")
                }
                // Only authenticated API traffic refreshes the idle timer; asset loads do not.
                lastSeen = System.nanoTime()
            }

            when {
                x.requestMethod == "GET" && path == "/api/state" -> json(x, snapshot())
                x.requestMethod == "GET" && path == "/api/qr" -> qr(x)
                x.requestMethod == "GET" && path.startsWith("/api/preview/") ->
                    thumbnail(x, path.removePrefix("/api/preview/"))
                x.requestMethod == "GET" && path.startsWith("/api/file/") ->
                    download(x, path.removePrefix("/api/file/"))
                x.requestMethod == "POST" && path == "/api/action" -> action(x)
                x.requestMethod == "PUT" && path == "/api/upload" -> upload(x)
                // Assets need no token because the page must load before it can read the fragment.
                x.requestMethod == "GET" && path in setOf("/", "/session.js", "/session.css", "/lucide.js", "/logo.svg") ->
                    asset(x, path)
                else -> throw Rejected(404, "Не найдено")
            }
        } catch (e: Rejected) {
            // runCatching guards the case where a handler already sent headers, such as an upload
            // or download failing midway; a second response would throw, and the exchange is still
            // closed below.
            runCatching { json(x, JSONObject().put("error", e.message), e.status) }
        } catch (e: Exception) {
            // Unexpected exceptions get a fixed message so internal details stay out of the
            // response.
            runCatching { json(x, JSONObject().put("error", "Операция не выполнена"), 500) }
        } finally {
            x.close()
        }
    }

    /**
     * The CSP allows scripts, styles and fetches only from this origin and blob: URLs for images
     * and media. It also forbids framing, forms and base changes.
     */
    private fun headers(x: HttpExchange) {
        x.responseHeaders["Cache-Control"] = "no-store, max-age=0"
        x.responseHeaders["Pragma"] = "no-cache"
        x.responseHeaders["X-Content-Type-Options"] = "nosniff"
        x.responseHeaders["X-Frame-Options"] = "DENY"
        x.responseHeaders["Referrer-Policy"] = "no-referrer"
        x.responseHeaders["Cross-Origin-Resource-Policy"] = "same-origin"
        x.responseHeaders["Permissions-Policy"] = "camera=(), microphone=(), geolocation=(), clipboard-read=()"
        x.responseHeaders["Content-Security-Policy"] = buildString {
            append("default-src 'none'; script-src 'self'; style-src 'self'; ")
            append("img-src 'self' blob:; media-src blob:; connect-src 'self'; ")
            append("font-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'")
        }
    }

    /**
     * Built from a single read of host.state.value, so every field reflects the same state object.
     * qrVersion is a base64url SHA-256 of the pairing key while WAITING. This lets the page notice
     * a new QR code without seeing the key; in other phases, or with no pairing, it is empty.
     */
    internal fun snapshot(): JSONObject {
        val state = host.state.value
        val base = JSONObject()
            .put("phase", state.phase.name)
            .put("peer", state.peerName)
            .put("route", state.route)
            .put("qrVersion", if (state.phase == LinkHost.Phase.WAITING) {
                state.pairing?.let {
                    Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(it.key),
                    )
                }.orEmpty()
            } else "")
            .put("error", state.error)
            .put("code", state.verificationCode)
            .put("phoneConfirmed", state.phoneConfirmed)
            .put("computerApproved", state.computerApproved)
            .put("openChat", state.openChat)
            .put("chats", JSONArray(state.chats.map {
                JSONObject().put("id", it.pk).put("name", it.name)
                    .put("last", it.lastMessage).put("online", it.online)
                    .put("bot", it.isBot)
            }))
            .put("messages", JSONArray(state.messages.map { m ->
                val done = state.items.lastOrNull { item -> item.forId == m.id && item.done }
                JSONObject().put("id", m.id).put("text", m.text).put("mine", m.mine)
                    .put("time", m.time).put("kind", m.kind)
                    .put("media", m.hasMedia || m.kind != "text")
                    .put("transfer", done?.id ?: "")
                    .put("loading", m.id in state.preparing || m.id in state.opening)
                    .put("preview", state.previews[m.id]?.isNotEmpty() == true)
                    .put("previewAnswered", state.previews.containsKey(m.id))
                    .put("duration", m.durationSec).put("artist", m.artist)
                    .put("error", state.openFailed[m.id].orEmpty())
            }))
            .put("files", JSONArray(state.items.takeLast(200).map {
                JSONObject().put("id", it.id).put("name", it.name)
                    .put("size", it.bytes).put("incoming", it.incoming)
                    .put("done", it.done).put("progress", it.progress)
                    .put("mime", it.mime).put("paused", it.paused)
                    .put("disk", it.forcedToDisk)
            }))
        return base
    }

    private fun action(x: HttpExchange) {
        // Reading one byte beyond 64 KiB detects oversize bodies. Exactly 65536 bytes passes,
        // while 65537 gives 413.
        val body = x.requestBody.readNBytes((64 * 1024) + 1)
        requireRequest(body.size <= 64 * 1024, 413, "Слишком длинная команда")
        val j = try {
            JSONObject(String(body, Charsets.UTF_8))
        } catch (e: Exception) {
            throw Rejected(400, "Неверная команда")
        }
        // optString yields "" for a missing type, which falls into the else branch. That branch
        // first demands a confirmed connection, so a typeless command gets 409 before the
        // unknown-command 400.
        when (j.optString("type")) {
            "end" -> {
                // The reply goes out before closing, and the early return prevents the second ok
                // response at the end.
                json(x, JSONObject().put("ok", true))

                // close() waits for the HTTP workers, so it runs off this worker thread.
                clock.execute { close() }
                return
            }
            "approve", "reject" -> {
                // approve and reject are accepted only during CONFIRMING.
                val state = host.state.value
                requireRequest(
                    state.phase == LinkHost.Phase.CONFIRMING,
                    409, "Подключение не ожидает подтверждения",
                )
                if (j.optString("type") == "approve") host.approvePhone() else host.rejectPhone()
            }
            else -> {
                // This state value is used for all the membership checks below, so each validates
                // against one snapshot.
                val state = host.state.value
                requireRequest(
                    state.phase == LinkHost.Phase.CONNECTED && state.phoneConfirmed,
                    409, "Подключение должно быть подтверждено на обоих устройствах",
                )
                when (j.optString("type")) {
                    "open" -> {
                        val pk = j.optString("chat")
                        requireRequest(state.chats.any { it.pk == pk }, 400, "Собеседник не найден")
                        host.openChat(pk)
                    }
                    "preview" -> {
                        val id = j.optString("id")
                        // Uses the same media test as the media flag in snapshot.
                        requireRequest(
                            state.messages.any { it.id == id && (it.hasMedia || it.kind != "text") },
                            400, "Вложение не найдено",
                        )
                        host.requestPreview(id)
                    }
                    "fetch" -> {
                        val id = j.optString("id")
                        requireRequest(
                            state.messages.any { it.id == id && (it.hasMedia || it.kind != "text") },
                            400, "Вложение не найдено",
                        )
                        host.prepareAttachment(id)
                    }
                    "text" -> {
                        val pk = j.optString("chat")
                        requireRequest(state.chats.any { it.pk == pk }, 400, "Собеседник не найден")
                        val text = j.optString("text")
                        // Length is counted in UTF-16 chars, so 16000 characters pass and 16001
                        // are refused.
                        requireRequest(
                            text.isNotBlank() && text.length <= 16000,
                            400, "Сообщение пустое или слишком длинное",
                        )
                        host.sendText(pk, text)
                    }
                    "share" -> share(j)
                    else -> throw Rejected(400, "Неизвестная команда")
                }
            }
        }
        // Every branch except end ends here with a single ok reply.
        json(x, JSONObject().put("ok", true))
    }

    /**
     * Forwards already received incoming files to a chat. Holding uploadLock means the limit check
     * and the counter update cannot interleave with an upload or another share. The 1..20 bound is
     * applied before duplicates are removed, so ["a","a"] passes, sends a once and counts its
     * bytes once. Any unknown or unfinished id rejects the whole request before anything is sent.
     */
    private fun share(j: JSONObject) = synchronized(uploadLock) {
        val pk = j.optString("chat")
        requireRequest(host.state.value.chats.any { it.pk == pk }, 400, "Собеседник не найден")
        val caption = j.optString("caption")
        requireRequest(caption.length <= 2000, 400, "Подпись слишком длинная")
        val ids = j.optJSONArray("ids") ?: throw Rejected(400, "Нет файлов")
        requireRequest(ids.length() in 1..20, 400, "До 20 файлов за одну отправку")
        val requested = (0 until ids.length()).map { ids.optString(it) }.distinct()
        val valid = requested.map { id ->
            host.state.value.items.lastOrNull { it.id == id && it.done && it.incoming }
                ?: throw Rejected(400, "Файл недоступен в этой сессии")
        }
        // Each file must be 1 byte to MAX_FILE. For example, with 400 MiB already used, two 60 MiB
        // files make 520 MiB, which exceeds 512 MiB and gives 413.
        requireRequest(
            valid.all { it.bytes in 1..MAX_FILE } &&
                uploadedBytes + valid.sumOf { it.bytes } <= MAX_UPLOAD_TOTAL,
            413, "Превышен лимит отправки сессии",
        )
        // Every file is resolved to disk, using the existing file or else host.materialize, before
        // bytes are counted or sent. One missing file therefore sends none.
        val files = valid.map { item ->
            item.file?.takeIf(File::isFile) ?: host.materialize(item.id)
                ?: throw Rejected(409, "Файл больше недоступен")
        }
        uploadedBytes += valid.sumOf { it.bytes }
        // The caption rides only on the first file.
        files.forEachIndexed { index, file ->
            host.sendToChat(file, pk, if (index == 0) caption else "")
        }
    }

    /**
     * Serves only previews already stored for a media message, and only after the phone confirmed.
     */
    private fun thumbnail(x: HttpExchange, id: String) {
        val state = host.state.value
        requireRequest(
            state.phoneConfirmed && state.messages.any { it.id == id && (it.hasMedia || it.kind != "text") },
            404, "Миниатюра недоступна",
        )
        val data = state.previews[id] ?: throw Rejected(404, "Миниатюра ещё не получена")

        // Only raster images with a recognised signature are served.
        requireRequest(data.size in 12..2 * 1024 * 1024, 415, "Неподдерживаемая миниатюра")
        // The content type comes only from the leading bytes (PNG, JPEG, GIF or RIFF/WEBP
        // signatures); anything else is refused.
        val type = when {
            data.take(8).toByteArray().contentEquals(
                byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A),
            ) -> "image/png"
            data[0] == 0xFF.toByte() && data[1] == 0xD8.toByte() && data[2] == 0xFF.toByte() ->
                "image/jpeg"
            String(data, 0, 6, Charsets.US_ASCII) in setOf("GIF87a", "GIF89a") -> "image/gif"
            String(data, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                String(data, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            else -> throw Rejected(415, "Миниатюра должна быть растровым изображением")
        }
        bytes(x, data, type)
    }

    /**
     * A pair without '=' gets an empty value, and a repeated key keeps its last value. URLDecoder
     * turns '+' into a space, and a malformed escape throws, which handle reports as 500.
     */
    private fun query(x: HttpExchange): Map<String, String> =
        (x.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to
                URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    /**
     * Streams a PUT body into a fresh directory under root and then hands the file to the host.
     * uploadLock is held for the whole transfer, so uploads and shares run one at a time, and
     * close deletes root only after it is released.
     */
    private fun upload(x: HttpExchange) = synchronized(uploadLock) {
        val q = query(x)
        val pk = q["chat"].orEmpty()
        val caption = q["caption"].orEmpty()
        val state = host.state.value
        requireRequest(
            state.phase == LinkHost.Phase.CONNECTED && state.phoneConfirmed,
            409, "Подключение должно быть подтверждено на обоих устройствах",
        )
        // An empty chat is allowed and sends through host.sendFile instead of to a chat.
        requireRequest(pk.isEmpty() || host.state.value.chats.any { it.pk == pk }, 400, "Собеседник не найден")
        requireRequest(caption.length <= 2000, 400, "Подпись слишком длинная")
        // Content-Length is mandatory, so bodies without it get 413. For example, with 450 MiB
        // used, a 100 MiB upload is refused before any byte is read.
        val length = x.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
        requireRequest(
            length != null && length > 0 && length <= MAX_FILE &&
                uploadedBytes + length <= MAX_UPLOAD_TOTAL,
            413, "Файл превышает лимит сессии (200 МБ / 512 МБ)",
        )

        // Keep only one file leaf; callers must never choose a path.
        val raw = q["name"].orEmpty().substringAfterLast('/').substringAfterLast('\\')
        // Control characters and <>:"|?* are dropped, and then the name is trimmed. For example, "
        // a?b.txt " becomes "ab.txt".
        val cleaned = raw.filter { it >= ' ' && it !in "<>:\"|?*" }.trim()
        val name = cleaned.take(120)
        requireRequest(name.isNotBlank() && name !in setOf(".", ".."), 400, "Неверное имя файла")
        // Each upload gets its own directory, so equal names from different uploads never collide
        // and the leaf keeps the sender's name.
        val directory = Files.createTempDirectory(root.toPath(), "upload-").toFile()
        val out = File(directory, name)
        try {
            val written = out.outputStream().use { sink ->
                val buffer = ByteArray(64 * 1024)
                var size = 0L
                while (true) {
                    // Checked on every chunk so close stops a running upload and releases
                    // uploadLock.
                    requireRequest(!closed.get(), 410, "Сессия завершена")
                    val n = x.requestBody.read(buffer)
                    if (n < 0) break
                    size += n
                    // length is non-null here from the check above; a body longer than declared
                    // stops at the first chunk past it.
                    requireRequest(size <= length!!, 413, "Файл превышает заявленный размер")
                    sink.write(buffer, 0, n)
                    // Each chunk refreshes the idle timer so a long upload does not expire the
                    // session.
                    lastSeen = System.nanoTime()
                }
                size
            }
            // A body shorter than declared, or a session closed at the last moment, counts as
            // interrupted.
            requireRequest(written == length && !closed.get(), 400, "Загрузка прервана")
            // Only complete files are charged to the session limit.
            uploadedBytes += written
            if (pk.isEmpty()) host.sendFile(out) else host.sendToChat(out, pk, caption)
            json(x, JSONObject().put("ok", true))
        } catch (e: Exception) {
            out.delete()
            directory.delete()
            throw e
        }
    }

    /**
     * Serves a finished incoming item from the host's in-memory copy if keptBytes returns one,
     * else from its file.
     */
    private fun download(x: HttpExchange, id: String) {
        val item = host.state.value.items.lastOrNull { it.id == id && it.done && it.incoming }
            ?: throw Rejected(404, "Файл ещё не получен")
        val memory = host.keptBytes(id)
        val source = item.file?.takeIf(File::isFile)
        requireRequest(memory != null || source != null, 404, "Файл недоступен")
        requireRequest(item.bytes <= MAX_FILE, 413, "Файл больше лимита браузера; используйте окно Link")
        val passiveMedia = setOf(
            "image/jpeg", "image/png", "image/gif", "image/webp", "image/bmp", "image/avif",
            "video/mp4", "video/webm", "video/ogg", "video/quicktime",
            "audio/mpeg", "audio/ogg", "audio/wav", "audio/x-wav", "audio/mp4", "audio/aac",
            "audio/flac", "audio/webm",
        )
        // Only the listed passive media types keep their MIME type; everything else becomes
        // octet-stream. Together with nosniff and attachment disposition, this means the browser
        // saves such content instead of rendering it.
        val type = if (item.mime in passiveMedia) item.mime else "application/octet-stream"
        x.responseHeaders["Content-Type"] = type
        x.responseHeaders["Content-Disposition"] =
            "attachment; filename*=UTF-8''${URLEncoder.encode(item.name, "UTF-8").replace("+", "%20")}"
        // The length comes from the actual bytes or file, not from item.bytes.
        x.sendResponseHeaders(200, memory?.size?.toLong() ?: source!!.length())
        x.responseBody.use { out ->
            if (memory != null) out.write(memory) else source!!.inputStream().use { it.copyTo(out) }
        }
    }

    /**
     * Renders the pairing text as a 320×320 QR PNG with a 2-module margin, dark modules on white;
     * it is available only while WAITING.
     */
    private fun qr(x: HttpExchange) {
        val state = host.state.value
        requireRequest(state.phase == LinkHost.Phase.WAITING, 409, "Код уже использован")
        val text = state.pairing?.encode() ?: throw Rejected(409, "Код недоступен")
        val matrix = MultiFormatWriter().encode(
            text, BarcodeFormat.QR_CODE, 320, 320, mapOf(EncodeHintType.MARGIN to 2),
        )
        val image = BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 320) for (px in 0 until 320) {
            image.setRGB(px, y, if (matrix[px, y]) 0x111820 else 0xFFFFFF)
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        bytes(x, out.toByteArray(), "image/png")
    }

    /**
     * Only names whitelisted in handle reach here; they are read from the classpath under
     * /web-session/, with "/" mapped to index.html.
     */
    private fun asset(x: HttpExchange, path: String) {
        val name = if (path == "/") "index.html" else path.removePrefix("/")
        val stream = javaClass.getResourceAsStream("/web-session/$name")
            ?: throw Rejected(404, "Ресурс не найден")
        val data = stream.use { it.readBytes() }
        val type = when (name.substringAfterLast('.')) {
            "html" -> "text/html; charset=utf-8"
            "js" -> "text/javascript; charset=utf-8"
            "css" -> "text/css; charset=utf-8"
            "svg" -> "image/svg+xml"
            else -> "application/octet-stream"
        }
        bytes(x, data, type)
    }

    private fun json(x: HttpExchange, data: JSONObject, status: Int = 200) =
        bytes(x, data.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", status)

    /**
     * Sends status and exact length, then writes and closes the body; after this the exchange
     * cannot send another response.
     */
    private fun bytes(x: HttpExchange, data: ByteArray, type: String, status: Int = 200) {
        x.responseHeaders["Content-Type"] = type
        x.sendResponseHeaders(status, data.size.toLong())
        x.responseBody.use { it.write(data) }
    }

    /**
     * compareAndSet lets only the first caller tear down; later calls return at once, even while
     * the first is still running, so awaitClosed is the way to wait. Order: stop accepting,
     * interrupt workers and wait up to 3 s, close the host, delete root once no upload holds
     * uploadLock, then, in finally, stop the clock and release waiters.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        try {
            http.stop(0)
            workers.shutdownNow()
            workers.awaitTermination(3, TimeUnit.SECONDS)
            host.close()
            synchronized(uploadLock) { root.deleteRecursively() }
        } finally {
            clock.shutdownNow()
            finished.countDown()
        }
    }

    /**
     * Carries the HTTP status; its message becomes the JSON error text.
     */
    private class Rejected(val status: Int, override val message: String) : RuntimeException(message)

    companion object {
        /**
         * Per-file limit of 200 MiB; the 512 MiB total covers uploads and shares together.
         */
        const val MAX_FILE = 200L * 1024 * 1024
        const val MAX_UPLOAD_TOTAL = 512L * 1024 * 1024
    }
}
