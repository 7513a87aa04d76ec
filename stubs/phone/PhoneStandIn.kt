// Stand-in for the Garrotec phone app, for tests and local runs only. It speaks the desk's link
// protocol (hello, code, confirm/resume, control frames, files) and answers from the chats,
// messages, files and bot bundles the person running it gives in a JSON file, plus a console.
// Run: java -cp target/classes:target/test-classes:<deps> su.garrotec.stubs.phone.PhoneStandInKt
//        --data phone.json --state <dir> (--pair '<QR text>' | --pair-png qr.png)
// Console (one command a line): confirm, reject, say <pk> <text>, clip <text>, tool <json>,
// send <path>, mute, unmute, drop, quit. Every frame is printed as ">> {...}" (sent) or "<< {...}".
package su.garrotec.stubs.phone

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.link.LinkCrypto
import su.garrotec.link.LinkProtocol
import su.garrotec.link.LinkTransport
import su.garrotec.link.LinkTrust
import su.garrotec.link.MessageTransport
import su.garrotec.link.SocketTransport
import su.garrotec.link.device.DeviceKeys
import su.garrotec.link.device.DeviceResume
import su.garrotec.link.device.DeviceSigner
import su.garrotec.link.device.SoftwareSigner
import su.garrotec.link.identity.hex
import su.garrotec.link.identity.sha256
import su.garrotec.link.sync.SyncEngine
import su.garrotec.link.sync.SyncHub
import su.garrotec.link.sync.SyncStore

class PhoneStandIn(
    private val data: JSONObject,
    private val stateDir: File,
    private val pingMs: Long = 10_000,
    private val print: (String) -> Unit = ::println,
) : AutoCloseable {
    /** Every control frame received, in order, for whoever drives the stand-in. */
    val received = LinkedBlockingQueue<JSONObject>()
    @Volatile var code = ""; private set
    @Volatile var connected = false; private set

    private val signer = loadSigner()
    private val chats = data.optJSONArray("chats") ?: JSONArray()
    private val hub: SyncHub
    private var qr = JSONObject()
    @Volatile private var link: Link? = null
    @Volatile private var muted = false
    @Volatile private var stopped = false
    private val files = HashMap<String, Pair<FileOutputStream, Long>>()

    private inner class Link(val pipe: LinkTransport, val crypto: LinkCrypto, val deskKey: ByteArray) {
        @Volatile var lastSent = System.currentTimeMillis()
        @Volatile var confirmed = false
        @Volatile var approved = false
    }

    init {
        File(stateDir, "received").mkdirs()
        val engine = SyncEngine(DeviceKeys.id(signer.publicKey), FileStore(File(stateDir, "sync")))
        hub = SyncHub(engine)
        hub.setMediaPolicy("all", "all", "all")
        val sync = data.optJSONObject("sync") ?: JSONObject()
        sync.optJSONArray("pinned")?.let { p -> (0 until p.length()).forEach { hub.setPinned(p.getString(it), true) } }
        // The phone writes the chat folders; the desk only reads them.
        sync.optString("chat_folders").takeIf { it.isNotEmpty() && hub.setting("chat_folders") != it }?.let {
            engine.record("setting", "chat_folders", it)
        }
        val have = hub.media().map { it.id }.toSet()
        sync.optJSONArray("media")?.let { m ->
            (0 until m.length()).map { File(m.getString(it)) }.filter(File::isFile).forEach { f ->
                val mime = Files.probeContentType(f.toPath()) ?: "application/octet-stream"
                val bytes = f.readBytes()
                if (hex(sha256(bytes)) !in have) hub.mediaAdd(SyncHub.kindOf(mime), f.name, mime, bytes)
            }
        }
        Thread({ pinger() }, "phone-ping").apply { isDaemon = true; start() }
    }

    /** Scan the QR text: LAN addresses first, then the relay. */
    fun pair(qrText: String) {
        qr = JSONObject(qrText)
        connect()
    }

    fun command(line: String) {
        val verb = line.substringBefore(' ').trim()
        val rest = line.substringAfter(' ', "")
        val l = link
        when (verb) {
            "confirm" -> if (l != null) { l.confirmed = true; send(JSONObject().put("kind", "confirm")); if (l.approved) online() }
            "reject" -> { link?.pipe?.close() }
            "say" -> {
                val pk = rest.substringBefore(' ')
                val m = JSONObject().put("id", UUID.randomUUID().toString()).put("text", rest.substringAfter(' ', ""))
                    .put("mine", false).put("time", System.currentTimeMillis()).put("kind", "text")
                chat(pk)?.let { it.put("messages", (it.optJSONArray("messages") ?: JSONArray()).put(m)) }
                send(JSONObject().put("kind", "message").put("pk", pk).put("message", m))
            }
            "clip" -> send(JSONObject().put("kind", "clipboard").put("text", rest))
            "tool" -> send(JSONObject(rest).put("kind", "bot_tool"))
            "send" -> sendFile(File(rest), JSONObject())
            "mute" -> muted = true
            "unmute" -> muted = false
            "drop" -> { link?.pipe?.close(); Thread.sleep(300); connect() }
            "quit" -> close()
            else -> print("? $line")
        }
    }

    /** Next received control frame of [kind], skipping others; null after [timeoutMs]. */
    fun next(kind: String, timeoutMs: Long = 10_000): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val f = received.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (f.optString("kind") == kind) return f
        }
    }

    override fun close() {
        stopped = true
        link?.pipe?.close()
    }

    private fun connect() {
        val pipe = qr.optJSONArray("lan")?.let { lan ->
            (0 until lan.length()).firstNotNullOfOrNull { i ->
                val (host, port) = lan.getString(i).split(':')
                runCatching { SocketTransport(Socket().apply { connect(InetSocketAddress(host, port.toInt()), 2_000) }) }.getOrNull()
            }
        } ?: relay()
        val eph = LinkCrypto.ephemeral()
        val hello = JSONObject().put("kind", "hello").put("v", 3).put("session", qr.getString("session"))
            .put("eph", DeviceKeys.encode(eph.public.encoded)).put("device", DeviceKeys.encode(signer.publicKey))
            .put("name", data.optString("name", "Телефон")).put("platform", "ANDROID").toString().toByteArray()
        LinkProtocol.write(pipe.output, null, LinkProtocol.HELLO, hello)
        print(">> " + String(hello))
        val answer = LinkProtocol.read(pipe.input, null) ?: error("компьютер не ответил")
        val desk = JSONObject(String(answer.payload))
        print("<< $desk")
        val deskKey = DeviceKeys.decode(desk.getString("device"))!!
        val crypto = LinkCrypto.derive("phone", eph, DeviceKeys.decode(desk.getString("eph"))!!,
            Base64.getUrlDecoder().decode(qr.getString("key")), hello, answer.payload)
        val l = Link(pipe, crypto, deskKey)
        link = l
        code = LinkTrust.code(crypto.verification)
        print("code $code")
        Thread({ read(l) }, "phone-read").apply { isDaemon = true; start() }
        val ticket = File(stateDir, "ticket").takeIf(File::isFile)?.readText()?.let(LinkTrust::decodeTicket)
        val knownDesk = File(stateDir, "desk").takeIf(File::isFile)?.readText()
        if (ticket != null && knownDesk == DeviceKeys.encode(deskKey)) {
            send(JSONObject().put("kind", "resume").put("proof", LinkTrust.phoneProof(ticket, crypto.verification))
                .put("sig", DeviceResume.proof(signer, "phone", crypto.verification)))
        }
    }

    private fun relay(): LinkTransport {
        val url = qr.getString("relay").trimEnd('/').replace("https://", "wss://").replace("http://", "ws://") +
            "/api/link/relay?session=${qr.getString("session")}&side=phone"
        lateinit var pipe: MessageTransport
        val parts = ByteArrayOutputStream()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), object : WebSocket.Listener {
            override fun onBinary(ws: WebSocket, bytes: ByteBuffer, last: Boolean): CompletionStage<*>? {
                parts.write(ByteArray(bytes.remaining()).also { bytes.get(it) })
                if (last) { pipe.deliver(parts.toByteArray()); parts.reset() }
                ws.request(1)
                return null
            }
            override fun onClose(ws: WebSocket, code: Int, reason: String): CompletionStage<*>? { pipe.endInput(); return null }
            override fun onError(ws: WebSocket, error: Throwable) { pipe.endInput() }
        }).get(10, TimeUnit.SECONDS)
        pipe = MessageTransport("через сервер", { socket.sendBinary(ByteBuffer.wrap(it), true).get(10, TimeUnit.SECONDS) },
            { socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye") })
        return pipe
    }

    private fun read(l: Link) {
        try {
            while (true) {
                val frame = LinkProtocol.read(l.pipe.input, l.crypto) ?: break
                if (frame.type == LinkProtocol.DATA) { onData(frame.payload); continue }
                val json = JSONObject(String(frame.payload))
                print("<< $json")
                received.add(json)
                onControl(l, json)
            }
        } catch (e: Exception) {
            print("link ended: ${e.message}")
        }
        connected = false
        hub.disconnect()
    }

    private fun onControl(l: Link, json: JSONObject) {
        when (json.optString("kind")) {
            "approved" -> {
                File(stateDir, "ticket").writeText(json.getString("ticket"))
                File(stateDir, "desk").writeText(DeviceKeys.encode(l.deskKey))
                l.approved = true
                if (l.confirmed) online()
            }
            "resumed" -> {
                val ticket = LinkTrust.decodeTicket(File(stateDir, "ticket").readText())!!
                val v = l.crypto.verification
                if (LinkTrust.matches(LinkTrust.deskProof(ticket, v), json.optString("proof")) &&
                    DeviceResume.verify(l.deskKey, "desk", v, json.optString("sig"))) online() else l.pipe.close()
            }
            "rejected", "bye" -> { stopped = true; l.pipe.close() }
            "revoked" -> { File(stateDir, "ticket").delete(); stopped = true; l.pipe.close() }
            "open_chat" -> json.optString("pk").let { pk ->
                val list = chat(pk)?.optJSONArray("messages") ?: JSONArray()
                send(JSONObject().put("kind", "messages").put("pk", pk)
                    .put("messages", JSONArray((maxOf(0, list.length() - 50) until list.length()).map { list.get(it) })))
            }
            "send_text" -> {
                val pk = json.optString("pk")
                val m = JSONObject().put("id", UUID.randomUUID().toString()).put("text", json.optString("text"))
                    .put("mine", true).put("time", System.currentTimeMillis()).put("kind", "text")
                chat(pk)?.let { it.put("messages", (it.optJSONArray("messages") ?: JSONArray()).put(m)) }
                send(JSONObject().put("kind", "message").put("pk", pk).put("message", m))
            }
            "file" -> {
                val name = File(json.optString("name")).name.ifBlank { "file" }
                val out = FileOutputStream(File(File(stateDir, "received"), name))
                synchronized(files) { files[json.getString("id")] = out to json.optLong("bytes") }
                if (json.optLong("bytes") == 0L) finish(json.getString("id"))
            }
            "preview_get" -> {
                val file = attachment(json)
                val bytes = file?.takeIf { it.length() <= 2 * 1024 * 1024 && ImageIO.read(it) != null }?.readBytes()
                send(JSONObject().put("kind", "preview").put("id", json.optString("id"))
                    .put("data", Base64.getEncoder().encodeToString(bytes ?: ByteArray(0))))
            }
            "attachment_get" -> attachment(json)?.let { sendFile(it, JSONObject().put("for", json.optString("id"))) }
                ?: send(JSONObject().put("kind", "attachment").put("id", json.optString("id")).put("ok", false)
                    .put("error", "Файла нет на телефоне"))
            "bot_bundle_get" -> {
                val media = json.optString("media")
                val bots = data.optJSONArray("bots") ?: JSONArray()
                val dir = (0 until bots.length()).map { bots.getJSONObject(it) }
                    .firstOrNull { it.optString("media") == media }?.optString("dir")?.let(::File)?.takeIf(File::isDirectory)
                if (dir == null) send(JSONObject().put("kind", "bot_bundle").put("media", media).put("ok", false))
                else sendFile(zip(dir, media), JSONObject().put("bundle", media))
            }
            "sync" -> hub.onMessage(json)
        }
    }

    private fun online() {
        connected = true
        send(JSONObject().put("kind", "chats").put("chats", JSONArray((0 until chats.length()).map {
            val c = chats.getJSONObject(it)
            JSONObject().put("pk", c.optString("pk")).put("name", c.optString("name"))
        })))
        hub.connect { send(it) }
    }

    private fun onData(body: ByteArray) {
        val idLength = body[0].toInt() and 0xFF
        val id = String(body, 1, idLength)
        print("<< {\"data\":\"$id\",\"bytes\":${body.size - 1 - idLength}}")
        val (out, total) = synchronized(files) { files[id] } ?: return
        out.write(body, 1 + idLength, body.size - 1 - idLength)
        if (out.channel.position() >= total) finish(id)
    }

    private fun finish(id: String) {
        synchronized(files) { files.remove(id) }?.first?.close()
        print("received $id")
    }

    private fun attachment(json: JSONObject): File? {
        val list = chat(json.optString("pk"))?.optJSONArray("messages") ?: return null
        return (0 until list.length()).map { list.getJSONObject(it) }.firstOrNull { it.optString("id") == json.optString("id") }
            ?.optString("file")?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf(File::isFile)
    }

    private fun sendFile(file: File, extra: JSONObject) {
        val id = UUID.randomUUID().toString()
        val bytes = file.readBytes()
        send(extra.put("kind", "file").put("id", id).put("name", file.name).put("bytes", bytes.size)
            .put("mime", Files.probeContentType(file.toPath()) ?: "application/octet-stream"))
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(bytes.size, offset + 256 * 1024)
            frame(LinkProtocol.DATA, byteArrayOf(id.length.toByte()) + id.toByteArray() + bytes.copyOfRange(offset, end),
                "{\"data\":\"$id\",\"bytes\":${end - offset}}")
            offset = end
        }
    }

    private fun zip(dir: File, media: String): File {
        val out = File.createTempFile("bundle-$media", ".zip").apply { deleteOnExit() }
        ZipOutputStream(out.outputStream()).use { zip ->
            dir.walkTopDown().filter(File::isFile).forEach { f ->
                zip.putNextEntry(ZipEntry(f.relativeTo(dir).invariantSeparatorsPath))
                zip.write(f.readBytes())
                zip.closeEntry()
            }
        }
        return out
    }

    private fun send(json: JSONObject) = frame(LinkProtocol.CONTROL, json.toString().toByteArray(), json.toString())

    @Synchronized
    private fun frame(type: Int, body: ByteArray, shown: String) {
        val l = link ?: return
        if (muted) return
        runCatching {
            LinkProtocol.write(l.pipe.output, l.crypto, type, body)
            l.lastSent = System.currentTimeMillis()
            print(">> $shown")
        }
    }

    private fun pinger() {
        while (!stopped) {
            Thread.sleep(200)
            val l = link ?: continue
            if (System.currentTimeMillis() - l.lastSent >= pingMs) send(JSONObject().put("kind", "ping"))
        }
    }

    private fun chat(pk: String): JSONObject? =
        (0 until chats.length()).map { chats.getJSONObject(it) }.firstOrNull { it.optString("pk") == pk }

    /** The phone's own P-256 device key, kept in the state folder. */
    private fun loadSigner(): DeviceSigner {
        stateDir.mkdirs()
        val keyFile = File(stateDir, "key")
        if (!keyFile.isFile) {
            val signer = SoftwareSigner.generate()
            keyFile.writeText(DeviceKeys.encode(signer.exportPrivate()) + "\n" + DeviceKeys.encode(signer.publicKey))
        }
        val (private, public) = keyFile.readLines().map { DeviceKeys.decode(it)!! }
        return SoftwareSigner.restore(private, public)
    }

    private class FileStore(private val dir: File) : SyncStore {
        override fun load() = File(dir, "journal.json").takeIf(File::isFile)?.readText()
        override fun save(journal: String) { dir.mkdirs(); File(dir, "journal.json").writeText(journal) }
        override fun blob(hash: String) = File(dir, "$hash.bin").takeIf(File::isFile)?.readBytes()
        override fun putBlob(hash: String, bytes: ByteArray) { dir.mkdirs(); File(dir, "$hash.bin").writeBytes(bytes) }
        override fun blobs() = dir.listFiles { f -> f.name.endsWith(".bin") }.orEmpty().map { it.name.removeSuffix(".bin") }
        override fun deleteBlob(hash: String) { File(dir, "$hash.bin").delete() }
    }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val data = JSONObject(File(arg("--data") ?: error("--data phone.json")).readText())
    val phone = PhoneStandIn(data, File(arg("--state") ?: error("--state <dir>")))
    val qr = arg("--pair") ?: arg("--pair-png")?.let { png ->
        val image = ImageIO.read(File(png))
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
    } ?: error("--pair '<QR text>' or --pair-png qr.png")
    phone.pair(qr)
    generateSequence(::readLine).forEach { line ->
        phone.command(line)
        if (line.trim() == "quit") return
    }
}
