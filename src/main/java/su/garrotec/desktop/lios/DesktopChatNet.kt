package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import su.garrotec.lios.Capability
import su.garrotec.lios.NetEnvelope
import su.garrotec.lios.ReplayGuard

/**
 * Живая сеть приложений ПК-версии поверх чатов: приложение шлёт и получает
 * конверты [NetEnvelope] через транспорт чата, из которого оно запущено.
 *
 *   • network.session — открывает канал с пиром чата.
 *   • chat.send / chat.read — запись в чат приложения и чтение последних строк.
 *
 * Приёмник [onEnvelope] разбирает входящие конверты: доставляет их открытой
 * сессии, копит записки для закрытых и заводит приглашения.
 */
object DesktopChatNet {

    /** Порт к чату по его id; null — чат недоступен. */
    @Volatile var chatPort: ((String) -> DesktopChat?)? = null

    /** Подтверждение relay-конвертов после доставки в приложение. */
    @Volatile var relayAck: ((List<String>) -> Unit)? = null

    /** Ожидающие приглашения. Ключ — chat pk + appId. */
    val invites: SnapshotStateList<DesktopInvite> = mutableStateListOf()

    /** Отсекает повторно пришедшие конверты. */
    private val replay = ReplayGuard()

    /** Записки, пришедшие для приложений с закрытым каналом. Живут только в
     * памяти. */
    private val mailbox = ArrayList<DesktopPost>()

    /** Приглашения для данного чата. */
    fun invitesFor(chatId: String): List<DesktopInvite> = invites.filter { it.chatId == chatId }

    fun dismiss(invite: DesktopInvite) { invites.remove(invite) }

    /** Открыть приложение из приглашения: только для уже установленного
     * приложения. */
    fun accept(invite: DesktopInvite): DesktopSession? {
        val chat = chatPort?.invoke(invite.chatId) ?: return null
        val app = runCatching { LiosDesktop.apps() }.getOrDefault(emptyList())
            .firstOrNull { it.manifest.id == invite.appId && it.installed } ?: return null
        val session = LiosDesktop.launch(app, chat = chat) ?: return null
        // The invite is removed only after the launch succeeds, so a failed accept leaves it in
        // place.
        invites.remove(invite)
        LiosDesktop.invitePeer(session)
        return session
    }

    // ---------------- host iface ----------------

    internal fun chatSend(session: DesktopSession, arg: String) {
        // Input that is only whitespace trims to empty and is denied.
        val text = arg.trim().take(4000)
        if (text.isEmpty()) { session.deny(Capability.CHAT_SEND.id, "пустое сообщение"); return }
        val ok = session.chat?.send?.invoke(text) == true
        if (!ok) session.deny(Capability.CHAT_SEND.id, "чат приложения сейчас не открыт")
        else session.deliver("cap", Capability.CHAT_SEND.id, "ok")
    }

    internal fun chatRead(session: DesktopSession, arg: String) {
        // Examples: "100" becomes 50, "0" becomes 1, and unparsable input gives 10.
        val n = arg.trim().toIntOrNull()?.coerceIn(1, 50) ?: 10
        val lines = session.chat?.recent?.invoke(n)
        if (lines == null) session.deny(Capability.CHAT_READ_CURRENT.id, "чат приложения сейчас не открыт")
        else session.deliver("cap", Capability.CHAT_READ_CURRENT.id,
            lines.joinToString("\n") { it.replace('\n', ' ').take(500) })
    }

    /** Открыть живой канал. Повторный вызов не меняет sid. Приложение без
     * чата с сетью получает deny. */
    internal fun open(session: DesktopSession) {
        val chat = session.chat
        if (chat == null || chat.net == null) {
            session.deny(Capability.NETWORK_SESSION.id,
                "у приложения нет чата с живой связью: откройте его из чата Garrotec Link")
            return
        }
        // If the channel is already open, the existing sid is kept, so a peer that already joined
        // stays matched.
        if (!session.netOpen) {
            session.netOpen = true
            session.netSid = NetEnvelope.newSid()
        }
        // Once the channel is open, invites for this chat and app are no longer needed.
        invites.removeAll { it.chatId == chat.id && it.appId == session.appId }
        val sent = send(session, "hello", "")
        session.inviteSent = sent
        session.deliver("cap", Capability.NETWORK_SESSION.id, if (sent) "ok" else "offline")
        // Записки, пришедшие до открытия канала, доставляются сейчас.
        val waiting = mailbox.filter { it.from == chat.id && it.appId == session.appId }
        if (waiting.isNotEmpty()) {
            mailbox.removeAll(waiting.toSet())
            waiting.forEach { session.deliver("net", "post", it.data) }
            // Relay acknowledgements are sent only after delivery, and only for notes that have a
            // relayId.
            relayAck?.invoke(waiting.map { it.relayId }.filter { it.isNotEmpty() })
        }
    }

    /** Отправить конверт `kind` через сеть чата сессии; false — не ушёл. */
    internal fun send(session: DesktopSession, kind: String, data: String): Boolean {
        val chat = session.chat ?: return false
        val sendNet = chat.net ?: return false
        if (!session.netOut.allow()) {
            session.note("Живая сессия: слишком часто — пакет не ушёл")
            return false
        }
        val sid = session.netSid
        // The counter goes up before the size check, so an envelope rejected there still uses up a
        // number.
        session.netCounter += 1
        val wire = NetEnvelope(session.appId, sid, session.netCounter, kind, data.take(8 * 1024)).encode()
        val ttl = NetEnvelope.ttlFor(kind)
        // A positive TTL marks an envelope the server stores, so its UTF-8 size is limited to 4000
        // bytes. One Cyrillic character takes two bytes, so a 1500-character note already uses
        // 3000 bytes before the envelope's own fields.
        if (ttl > 0 && wire.toByteArray(Charsets.UTF_8).size > 4000) {
            session.note("Записка слишком длинная — сервер её не сохранит")
            return false
        }
        return runCatching { sendNet(wire, ttl) }.getOrDefault(false)
    }

    /** [data] пиру — только при открытом канале и подключённом собеседнике. */
    internal fun data(session: DesktopSession, data: String) {
        if (!session.netOpen || session.peerSid.isEmpty()) {
            session.note("Живая сессия: собеседник ещё не подключился")
            return
        }
        send(session, "data", data)
    }

    /** Записка пиру; требует открытого канала. */
    internal fun post(session: DesktopSession, data: String) {
        if (!session.netOpen) {
            session.note("Записка: сначала разрешите живую сессию")
            session.deny(Capability.NETWORK_SESSION.id, "живая сессия не разрешена")
            return
        }
        if (!send(session, "post", data.take(1500)))
            session.deny(Capability.NETWORK_SESSION.id, "записка не ушла")
    }

    /** Закрытие сессии: прощальный bye, сбои отправки игнорируются. */
    internal fun closing(session: DesktopSession) {
        // Bye goes out only if the channel was open. The state is reset either way.
        if (session.netOpen) runCatching { send(session, "bye", "") }
        session.netOpen = false
        session.inviteSent = false
        session.peerSid = ""
    }

    /** Входящий конверт от пира чата [fromPk]; повторы отбрасываются. */
    fun onEnvelope(fromPk: String, plaintext: String, relayId: String = "") {
        val e = NetEnvelope.decode(plaintext) ?: return
        // Repeats are dropped before the session lookup, so this applies to closed channels as
        // well.
        if (!replay.fresh(fromPk, e)) return
        val session = LiosDesktop.sessions.firstOrNull {
            it.appId == e.app && it.chat?.id == fromPk && it.state == DesktopSession.State.RUNNING
        }
        val open = session != null && session.netOpen
        // Лимит входящих действует только при открытом канале.
        if (open && !session!!.netIn.allow()) return
        when (e.kind) {
            "hello" -> {
                // Answering a hello with "here" lets a peer whose channel is already open join us.
                // "here" gets no reply, which keeps the two sides from ping-ponging.
                if (open) { join(session!!, e.sid); send(session, "here", "") }
                else invite(fromPk, e.app, sid = e.sid)
            }
            "here" -> if (open) join(session!!, e.sid)
            "data" -> {
                if (!open) return
                // Data is accepted only from the sid that joined last.
                if (session!!.peerSid == e.sid) {
                    session.deliver("net", "data", e.data)
                }
            }
            "post" -> {
                if (open) {
                    session!!.deliver("net", "post", e.data)
                    onEnvelopeAck(relayId)
                } else {
                    // Канал закрыт: записка ждёт в очереди, без дублей по relayId.
                    if (mailbox.none { it.relayId == relayId && relayId.isNotEmpty() }) {
                        mailbox.add(DesktopPost(fromPk, e.app, e.data.take(1500), relayId))
                        // Потолок очереди.
                        while (mailbox.size > 200) mailbox.removeAt(0)
                    }
                    // This runs after the add, so the invite's post count includes the note that
                    // just arrived.
                    invite(fromPk, e.app, post = true)
                }
            }
            "bye" -> {
                // Снимаются приглашения без записок с тем же sid.
                invites.removeAll { it.chatId == fromPk && it.appId == e.app && it.posts == 0 && it.sid == e.sid }
                if (open && session!!.peerSid == e.sid) {
                    session.peerSid = ""
                    session.deliver("net", "leave", "")
                }
            }
            else -> {}
        }
    }

    private fun join(session: DesktopSession, sid: String) {
        // Repeated hello or here with the same sid does not deliver a second join.
        if (session.peerSid == sid) return
        session.peerSid = sid
        session.deliver("net", "join", session.chat?.title ?: "")
    }

    private fun invite(chatId: String, appId: String, post: Boolean = false, sid: String = "") {
        val count = mailbox.count { it.from == chatId && it.appId == appId }
        val existing = invites.indexOfFirst { it.chatId == chatId && it.appId == appId }
        if (existing >= 0) {
            val cur = invites[existing]
            // A note updates only the count and keeps the old sid. A hello updates only the sid
            // and keeps the count.
            if (post) invites[existing] = cur.copy(posts = count)
            else invites[existing] = cur.copy(sid = sid)
            return
        }
        val installed = runCatching { LiosDesktop.apps() }.getOrDefault(emptyList())
            .firstOrNull { it.manifest.id == appId }
        val name = installed?.manifest?.name ?: appId
        val icon = installed?.manifest?.icon ?: "⬡"
        invites.add(DesktopInvite(chatId, appId, name, icon,
            if (post) count else 0, installed != null, sid))
        // вытесняем самое раннее приглашение.
        while (invites.size > 20) invites.removeAt(0)
    }

    private fun onEnvelopeAck(relayId: String) {
        if (relayId.isNotEmpty()) relayAck?.invoke(listOf(relayId))
    }
}
