package su.garrotec.desktop.lios

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import su.garrotec.lios.AuditKind
import su.garrotec.lios.Capability
import su.garrotec.lios.CapabilityGrant
import su.garrotec.lios.DenyReason
import su.garrotec.lios.GrantScope
import su.garrotec.lios.LappPackage
import su.garrotec.lios.SessionType
import su.garrotec.lios.host.HostAdapters
import su.garrotec.lios.hostadapter.HostAdapter
import su.garrotec.lios.hostadapter.PickedFile
import su.garrotec.lios.network.InternetBroker

object LiosDesktop {
    private var host: HostAdapter = HostAdapters.forThisSystem { vault }
    private val internet: InternetBroker
    private val netApps = ConcurrentHashMap.newKeySet<String>()

    private fun deny(session: DesktopSession, cap: String, reason: DenyReason) {
        session.deny(cap, reason.text)
        audit(AuditKind.DENY, session.appId, cap.take(40) + ": " + reason.code)
    }

    /** Пользователь ответил на запрос разрешения. */
    fun answer(session: DesktopSession, allow: Boolean, scope: GrantScope = GrantScope.ONCE) {
        val pending = session.pending ?: return
        // Pending is cleared before any branch runs, so a repeated answer returns at the line
        // above and never runs the capability twice.
        session.pending = null
        if (!allow) { deny(session, pending.capability.id, DenyReason.USER_DENIED); return }
        when (scope) {
            GrantScope.ONCE -> audit(AuditKind.GRANT, session.appId,
                pending.capability.id + ": один раз")
            GrantScope.SESSION -> {
                session.grants.add(CapabilityGrant(pending.capability, session.appId, session.publisher,
                    GrantScope.SESSION, session.sessionId))
                audit(AuditKind.GRANT, session.appId, pending.capability.id + ": пока открыто")
            }
            // Unlike ONCE and SESSION, this stores the grant for the app beyond the current
            // session.
            GrantScope.ALWAYS -> setGranted(session.appId, pending.capability, true)
        }
        // Every allowing scope ends here, so the request that asked for permission runs exactly
        // once right after it is granted.
        execute(session, pending.capability, pending.argument)
    }

    private fun execute(session: DesktopSession, capability: Capability, arg: String) {
        when (capability) {
            Capability.CLIPBOARD_WRITE -> if (host.clipboard.write(arg))
                session.deliver("cap", capability.id, "ok")
            else
                session.deny(capability.id, "буфер обмена занят")
            Capability.CLIPBOARD_READ -> session.deliver("cap", capability.id, host.clipboard.read() ?: "")
            Capability.NOTIFICATION_SHOW -> {
                // The toast is cut to 200 characters, but the system notification gets the full
                // text.
                session.toast = "${session.manifest.name}: ${arg.take(200)}"
                host.notifications.notify(session.manifest.name, arg)
                session.deliver("cap", capability.id, "ok")
            }
            // A blank type means any file.
            Capability.FILE_OPEN_SELECTED -> session.fileRequest = arg.trim().ifEmpty { "*/*" }
            Capability.FILE_SAVE_SELECTED -> {
                val request = parseSave(arg)
                if (request == null) session.deny(capability.id, "нечего сохранять")
                else session.saveRequest = request
            }
            Capability.MEDIA_PLAY -> playSound(session, arg.trim())
            Capability.NETWORK_INTERNET -> {
                if (safeMode().network) {
                    internet.run(session.appId, session.manifest.networkHosts, arg,
                        { post -> post.run() },
                        { json, reason, _ ->
                            if (json != null) session.deliver("cap", capability.id, json)
                            else session.deny(capability.id, reason ?: "")
                        })
                } else {
                    internet.gateway.accounting.denied(session.appId)
                    netApps.add(session.appId)
                    session.deny(capability.id, "Безопасный режим: сеть для приложений выключена")
                }
            }
            Capability.NETWORK_NONE ->
                session.deny(capability.id, "network.none — объявление «сеть не нужна», а не просьба")
            Capability.CHAT_SEND -> DesktopChatNet.chatSend(session, arg)
            Capability.CHAT_READ_CURRENT -> DesktopChatNet.chatRead(session, arg)
            Capability.NETWORK_SESSION -> DesktopChatNet.open(session)
            else -> session.deny(capability.id, "на компьютере пока недоступно")
        }
    }

    /** `s = имя \n тело` или `s = имя \n b64:данные`. */
    fun parseSave(arg: String): DesktopSession.SaveRequest? {
        val nl = arg.indexOf('\n')
        if (nl < 0) return null
        // Path separators, wildcard characters and control characters become "_", so "a/b:c.txt"
        // is saved as "a_b_c.txt". A name that trims to empty falls back to "garrotec.txt".
        val name = arg.substring(0, nl).replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(60)
            .ifEmpty { "garrotec.txt" }
        val rest = arg.substring(nl + 1)
        val bytes = if (rest.startsWith("b64:")) {
            // Malformed base64 rejects the whole request instead of saving partial data. The MIME
            // decoder skips line breaks inside the data.
            runCatching { Base64.getMimeDecoder().decode(rest.substring(4)) }.getOrNull() ?: return null
        } else
            rest.toByteArray()
        // An empty body is refused, and so is one over 5 MiB (5,242,880 bytes).
        if (bytes.isEmpty() || bytes.size > 5 * 1024 * 1024) return null
        return DesktopSession.SaveRequest(name, bytes)
    }

    /** Живой системный пикер. «Выбрать файл» → share в контекст. */
    fun pickFile(session: DesktopSession) {
        val mime = session.fileRequest ?: return
        fileChosen(session, host.files.open("Файл для «${session.manifest.name}»", mime))
    }

    /** Файл не взят → окно получает ошибку, не вечное ожидание. */
    fun fileChosen(session: DesktopSession, file: PickedFile?) {
        // The request is cleared before the checks, so each file request gets exactly one reply,
        // either a share or a deny.
        session.fileRequest = null
        if (file == null) { session.deny(Capability.FILE_OPEN_SELECTED.id, "файл не выбран"); return }
        if (file.bytes.size > 8 * 1024 * 1024) {
            session.deny(Capability.FILE_OPEN_SELECTED.id, "файл больше 8 МБ"); return
        }
        // Base64 grows the data by about a third, so an 8 MiB file becomes roughly 11.2 MB of
        // text.
        session.cell?.send(JSONObject().put("t", "share")
            .put("name", file.name.take(120))
            .put("bytes", Base64.getEncoder().encodeToString(file.bytes)))
    }

    fun saveFile(session: DesktopSession) {
        val request = session.saveRequest ?: return
        // Cleared before the dialog opens, so one save request writes at most once.
        session.saveRequest = null
        if (host.files.save("Сохранить из «${session.manifest.name}»", request.name, request.bytes))
            session.deliver("cap", Capability.FILE_SAVE_SELECTED.id, "ok")
        else
            session.deny(Capability.FILE_SAVE_SELECTED.id, "место не выбрано или файл не записался")
    }

    private fun playSound(session: DesktopSession, asset: String) {
        // Any earlier sound is stopped first, even when the new asset is missing or "stop" was
        // asked for.
        session.stopSound()
        if (asset == "stop") { session.deliver("cap", Capability.MEDIA_PLAY.id, "ok"); return }
        // "assets/x" and "x" name the same entry.
        val data = session.assets[asset.removePrefix("assets/")]
        if (data == null) { session.deny(Capability.MEDIA_PLAY.id, "в пакете нет $asset"); return }
        if (host.sound.play(data)) {
            session.playing = true
            session.deliver("cap", Capability.MEDIA_PLAY.id, "ok")
        } else
            session.deny(Capability.MEDIA_PLAY.id, "звук не удалось воспроизвести")
    }

    // ---------- каталог ----------

    /** Вшитое приложение из ресурсов (если есть). */
    private fun builtinSource(name: String): ByteArray? =
        LiosDesktop::class.java.getResourceAsStream("/lios/$name")?.use { it.readBytes() }

    /** Одно приложение в каталог. Подпись не сошлась → тихо пропускаем. */
    private fun appsAdd(
        reg: JSONObject,
        migrated: Ref.BooleanRef,
        out: LinkedHashMap<String, DesktopApp>,
        bytes: ByteArray,
        builtin: Boolean
    ) {
        val garrotecPackage = runCatching { LappPackage.read(bytes) }.getOrNull() ?: return
        val id = garrotecPackage.manifest.id
        // Отпечаток издателя — заодно и миграция старых записей.
        val entry = reg.optJSONObject(id)
        // A record with no pinned publisher takes the built-in package's fingerprint first and
        // falls back to this package's. The flag marks the registry as changed.
        if (entry != null && entry.optString("publisher").isBlank()) {
            entry.put("publisher", builtinPackage(id)?.second?.publisherFingerprint
                ?: garrotecPackage.publisherFingerprint)
            migrated.element = true
        }
        val pin = entry?.optString("publisher")?.takeIf { it.isNotBlank() }
        // Файловый пакет с подменным отпечатком — издатель нового
        // приложения, не прежний: не занимает слот и не наследует разрешения и сессии.
        // Вшитое в образ приложение — единственный авторитетный источник, лжи там нет.
        if (!builtin && pin != null && pin != garrotecPackage.publisherFingerprint) return
        // With no pin, a file package is still dropped when a built-in package with the same id
        // has a different fingerprint.
        if (!builtin && builtinPackage(id)?.second?.publisherFingerprint
                ?.let { it != garrotecPackage.publisherFingerprint } == true) return
        // Закреплённый отпечаток: только издатель своего приложения.
        val recognized = pin == null || pin == garrotecPackage.publisherFingerprint
        // Keyed by id, so a later package with the same id replaces an earlier one.
        out[id] = DesktopApp(
            manifest = garrotecPackage.manifest,
            builtin = builtin,
            installed = entry != null,
            signatureOk = garrotecPackage.trusted,
            publisher = garrotecPackage.publisherFingerprint,
            session = entry?.optString("session")?.let { SessionType.byId(it) }
                ?: garrotecPackage.manifest.session,
            granted = if (recognized)
                entry?.optJSONArray("granted")?.let { array ->
                    (0 until array.length()).mapNotNull { Capability.byId(array.optString(it)) }.toSet()
                } ?: emptySet()
            else emptySet()
        )
    }
}
