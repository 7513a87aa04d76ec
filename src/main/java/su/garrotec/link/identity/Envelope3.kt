package su.garrotec.link.identity

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import su.garrotec.link.vault.KeyVaultCrypto

/**
 * Адресование по устройству (E3): конверт запечатан под каждое устройство из
 * списка получателей, подписан устройством-автором.
 *
 * Формат v3 (строки, перенос — 0x0A, тело целиком base64):
 *
 *   🔐E3:<b64(body)>
 *   body =
 *     v=3
 *     from=<accountA>
 *     dev=<deviceA-id>
 *     to=<accountB>
 *     iv=<b64>            общий E3-ключ, AES-256-GCM
 *     ct=<b64>            с AAD = "garrotec-e3"||from||dev||to
 *     k=<devB> <b64>      общий ключ под agreeKey устройства
 *     k=<devC> <b64>      … по строке на устройство, отсортировано по id
 *     sig=<b64>           подпись устройства-автора над
 *                         "garrotec-e3/1" || from || dev || to || iv || ct ||
 *                         обёртки (`<dev-id> <b64>` по строке, отсортировано по id)
 */
object Envelope3 {
    const val PREFIX = "🔐E3:"
    const val MAX_RECIPIENTS = 24

    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    /**
     * Пометка суффикса `k=` (дополнение v=3, **без bump версии**): эпоха ключа,
     * под которым получателю завёрнут общий ключ — `k=<device> <blob>~e<epoch>`.
     * Обёртки без `~e` = эпоха 0.
     */
    private const val EPOCH_MARK = "~e"
    /** Пометка суффикса `k=`: ML-KEM-ключуемая ячейка (гибридный PQ-wrap). */
    private const val KEM_MARK = "~q"

    /** Завёртывающая метка общего E3-ключа под обмен устройства↔устройство. */
    private fun wrapInfo(deviceId: String) =
        "garrotec-e3/$deviceId".toByteArray(Charsets.UTF_8)

    /** Метка гибридной (ML-KEM) обёртки для устройства. */
    private fun pqInfo(deviceId: String) =
        "garrotec-e3-pq/$deviceId".toByteArray(Charsets.UTF_8)

    private fun aad(fromAccount: String, fromDevice: String, toAccount: String) =
        "garrotec-e3\n$fromAccount\n$fromDevice\n$toAccount".toByteArray(Charsets.UTF_8)

    private fun signed(fromAccount: String, fromDevice: String, toAccount: String,
                       iv: String, ct: String, keys: Map<String, String>): ByteArray {
        val sb = StringBuilder()
        sb.append("garrotec-e3/1\n").append(fromAccount).append('\n')
            .append(fromDevice).append('\n').append(toAccount).append('\n')
        sb.append(iv).append('\n').append(ct).append('\n')
        // Wraps are signed in sorted id order, so the map's iteration order does not matter. Each
        // entry is signed as its full string, including any ~e and ~q suffixes, so adding,
        // dropping or editing any wrap breaks the signature.
        for ((dev, k) in keys.toSortedMap())
            sb.append(dev).append(' ').append(k).append('\n')
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /** Обёртка `<blob>` с необязательными `~e<epoch>` и `~q<b64>` — сплит без перепарсинга полей конверта. */
    private class Wrapped(val wrapped: String, val epoch: Int, val kemCiphertext: ByteArray?)

    /**
     * Разрезает суффиксы v=3-обёртки: `~e<epoch>` (эпоха) и `~q<b64>` (ML-KEM шифротекст
     * гибридной обёртки). Канон порядка на записи — `~e` затем `~q`; чтение терпимо к любому.
     * Алфавит base64 не содержит `~` — разделитель однозначен. Гибрид — ФИКС
     * (ML-KEM-768, 1088 байт): битый шифротекст падает на парсинге, а не на open.
     */
    private fun splitWrapped(k: String): Wrapped {
        val parts = k.split('~')
        var epoch = 0
        var kem: ByteArray? = null
        for (tag in parts.drop(1)) {
            when {
                // An epoch must be positive, so ~e0 is rejected and a second ~e always falls
                // through to the error. Epoch 0 is expressed only by leaving the mark out.
                tag.startsWith("e") && epoch == 0 -> {
                    epoch = tag.substring(1).toIntOrNull()?.takeIf { it > 0 }
                        ?: throw IdentityException("неверная пометка эпохи")
                }
                // Only one ~q per wrap is allowed; a second one reaches the error branch.
                tag.startsWith("q") && kem == null -> {
                    val ct = runCatching { unb64.decode(tag.substring(1)) }.getOrNull()
                    if (ct == null || ct.size != 1088)
                        throw IdentityException("неверный шифротекст ML-KEM")
                    kem = ct
                }
                else -> throw IdentityException("неизвестная пометка обёртки")
            }
        }
        /**
         * parts[0] is the base64 wrap blob; a wrap with no '~' yields epoch 0 and no KEM
         * ciphertext.
         */
        return Wrapped(parts[0], epoch, kem)
    }

    /**
     * Запечатывает [text] под все устройства [recipients].
     * [sign] — подпись ключом устройства-автора [fromDevice].
     * [epochs] — эпоха ключа под каждое устройство (см. [EPOCH_MARK]); отсутствие
     * записи = эпоха 0, метка не пишется (формат неотличим от прежнего). [kemKeys] —
     * ML-KEM публичные ключи устройств получателей: у кого ключ есть — гибридная
     * обёртка, у остальных — обычная.
     */
    fun seal(
        text: String,
        fromAccount: String,
        fromDevice: String,
        toAccount: String,
        recipients: Collection<DeviceRecord>,
        sign: (ByteArray) -> ByteArray,
        epochs: Map<String, Int> = emptyMap(),
        kemKeys: Map<String, ByteArray> = emptyMap(),
    ): String {
        // Duplicate ids keep their first record, so each device gets exactly one wrap.
        val devices = recipients.distinctBy { it.id }
        if (devices.isEmpty()) throw IdentityException("некому запечатать")
        if (devices.size > MAX_RECIPIENTS) throw IdentityException("устройств больше $MAX_RECIPIENTS")

        // Общий E3-ключ сообщения + nonce.
        val rnd = SecureRandom()
        val shared = ByteArray(32).also { rnd.nextBytes(it) }
        // Each seal draws a fresh 32-byte key and 12-byte nonce, so a key and nonce pair is never
        // reused across messages.
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(shared, "AES"), GCMParameterSpec(128, iv))
            // The AAD binds the ciphertext to from, dev and to; changing any of them makes
            // decryption fail.
            updateAAD(aad(fromAccount, fromDevice, toAccount))
            doFinal(text.toByteArray(Charsets.UTF_8))
        }
        // Обёртка per-device: тот же shared под ключ обмена с каждым устройством.
        val wraps = LinkedHashMap<String, String>()
        for (d in devices) {
            val pq = kemKeys[d.id]?.let { PqKem.encapsulate(it) }
            // Гибрид: общий ключ сперва закрывается ML-KEM-секретом, затем — под agreeKey;
            // без ML-KEM-ключа — только под agreeKey.
            val secret = pq?.let {
                // The ML-KEM secret is zeroed as soon as it has sealed the shared key.
                PqKem.seal(it.second, it.first, shared, pqInfo(d.id)).also { _ -> it.second.fill(0) }
            } ?: shared
            var entry = b64.encodeToString(
                KeyVaultCrypto.encryptTo(d.agreeKey, secret, wrapInfo(d.id)))
            // Only the hybrid path produces a separate array to zero. Without ML-KEM, secret is
            // shared itself and must stay intact for the remaining devices.
            if (pq != null) secret.fill(0)
            val e = epochs[d.id]
            // A null, zero or negative epoch writes no mark, which the reader treats as epoch 0.
            if (e != null && e > 0) entry += EPOCH_MARK + e
            // KEM-ячейка: пометка `~q<b64 шифротекста ML-KEM>`.
            if (pq != null) {
                entry += KEM_MARK + b64.encodeToString(pq.first)
            }
            wraps[d.id] = entry
        }
        // The shared key is zeroed only after every device has been wrapped.
        shared.fill(0)

        val body = run {
            val ivb = b64.encodeToString(iv)
            val ctb = b64.encodeToString(ct)
            // The signature covers the base64 strings exactly as written to the body, so a reader
            // can recompute it from the parsed text.
            val sig = sign(signed(fromAccount, fromDevice, toAccount, ivb, ctb, wraps))
            val sb = StringBuilder()
            sb.append("v=3\n").append("from=").append(fromAccount).append('\n')
                .append("dev=").append(fromDevice).append('\n')
            sb.append("to=").append(toAccount).append('\n')
                .append("iv=").append(ivb).append('\n')
                .append("ct=").append(ctb).append('\n')
            for ((dev, k) in wraps.toSortedMap())
                sb.append("k=").append(dev).append(' ').append(k).append('\n')
            sb.append("sig=").append(b64.encodeToString(sig))
            sb.toString()
        }
        return PREFIX + b64.encodeToString(body.toByteArray(Charsets.UTF_8))
    }

    fun isEnvelope(text: String) = text.startsWith(PREFIX)

    /**
     * This reads ids without checking the signature.
     */
    fun recipients(envelope: String): Set<String> = parse(envelope).keys.keys

    /**
     * Эпоха обёртки под [myDevice], или null если сообщение не для этого устройства.
     * Читается ДО расшифровки.
     */
    fun epochFor(envelope: String, myDevice: String): Int? =
        parse(envelope).keys[myDevice]?.let { splitWrapped(it).epoch }

    /**
     * Несёт ли обёртка под [myDevice] гибридную ML-KEM ячейку. Читается ДО
     * расшифровки, рядом с [epochFor]. false если сообщение не для этого устройства.
     */
    fun isPostQuantumFor(envelope: String, myDevice: String): Boolean =
        parse(envelope).keys[myDevice]?.let { splitWrapped(it).kemCiphertext != null } ?: false

    private class Parsed(
        val from: String, val dev: String, val to: String,
        val iv: String, val ct: String,
        val keys: Map<String, String>, val sig: String,
    )

    private fun parse(envelope: String): Parsed {
        if (!envelope.startsWith(PREFIX)) throw IdentityException("это не конверт E3")
        /**
         * Length is checked before base64 decoding, with a limit of 1 shl 19 = 524288 chars.
         */
        if (envelope.length > (1 shl 19)) throw IdentityException("конверт слишком большой")
        val body = runCatching {
            String(unb64.decode(envelope.removePrefix(PREFIX)), Charsets.UTF_8)
        }.getOrElse { throw IdentityException("конверт повреждён") }
        val f = HashMap<String, String>()
        val keys = LinkedHashMap<String, String>()
        for (line in body.split('\n')) {
            // A line without '=' gets an empty name and is ignored. The value keeps everything
            // after the first '=', so base64 padding survives.
            val name = line.substringBefore('=', "")
            val value = line.substringAfter('=', "")
            if (name == "k") {
                val dev = value.substringBefore(' '); val k = value.substringAfter(' ', "")
                // Lines past MAX_RECIPIENTS are dropped silently. A repeated device id keeps the
                // last line's wrap.
                if (dev.isNotEmpty() && k.isNotEmpty() && keys.size < MAX_RECIPIENTS)
                    keys[dev] = k
            } else if (name.isNotEmpty()) f[name] = value
        }
        if (f["v"] != "3") throw IdentityException("неизвестная версия конверта")
        fun need(key: String) = f[key]?.takeIf { it.isNotEmpty() }
            ?: throw IdentityException("в конверте нет поля $key")
        return Parsed(need("from"), need("dev"), need("to"), need("iv"),
            need("ct"), keys, need("sig"))
    }

    class Opened(
        val text: String,
        val senderDevice: String,
        val senderAccount: String,
        val toAccount: String,
        /** Устройство автора уже в revoked-списке аккаунта автора. */
        val senderRevoked: Boolean,
    )

    /**
     * Открывает конверт, обёртка которого под эпохой 0 — делегирует [openWithEpochs].
     * Обёртка с эпохой > 0 отвергается; гибридные (ML-KEM) обёртки этим путём
     * не открываются.
     */
    fun open(
        envelope: String,
        myDevice: String,
        unwrap: (wrapped: ByteArray, info: ByteArray) -> ByteArray,
        sender: (String) -> IdentityState?,
    ): Opened {
        /**
         * With decapsulate null, any ~q wrap fails here, and any nonzero epoch is refused.
         */
        return openWithEpochs(envelope, myDevice, { blob, info, epoch ->
            if (epoch != 0)
                throw IdentityException("сообщение завёрнуто на ключ эпохи $epoch")
            unwrap(blob, info)
        }, decapsulate = null, sender = sender)
    }

    /**
     * Открытие с учётом эпохи обёртки: проверка подписи автора → обёртка устройства
     * через [unwrap] с её эпохой → при пометке `~q` снятие гибридного слоя через
     * [decapsulate] (эпоха, шифротекст ML-KEM → секрет) → AES-GCM расшифровка с AAD.
     */
    fun openWithEpochs(
        envelope: String,
        myDevice: String,
        unwrap: (wrapped: ByteArray, info: ByteArray, epoch: Int) -> ByteArray,
        decapsulate: ((epoch: Int, kemCiphertext: ByteArray) -> ByteArray)? = null,
        sender: (String) -> IdentityState?,
    ): Opened {
        val p = parse(envelope)
        val k = p.keys[myDevice]
            ?: throw IdentityException("сообщение запечатано не для этого устройства")
        // A malformed wrap suffix fails here, before the sender lookup and signature check.
        val split = splitWrapped(k)
        val wrapped = split.wrapped
        val senderState = sender(p.from)
            ?: throw IdentityException("журнал устройств отправителя недоступен")
        // A revoked device still passes; the caller sees this through senderRevoked.
        val senderRecord = senderState.device(p.dev)
            ?: throw IdentityException("отправитель — устройство не из его аккаунта")
        // Подпись проверяется до снятия обёрток.
        val signedBytes = signed(p.from, p.dev, p.to, p.iv, p.ct, p.keys)
        // The signature is verified before any unwrap, so unwrap and decapsulate never run on
        // unsigned wrap data.
        if (!KeyVaultCrypto.verify(senderRecord.signKey, signedBytes, unb64.decode(p.sig)))
            throw IdentityException("подпись сообщения неверна — оно изменено")
        val outerKey = unwrap(unb64.decode(wrapped), wrapInfo(myDevice), split.epoch)
        // Гибрид: ML-KEM-секрет снимает внутренний слой; секрет и внешний ключ
        // затираются сразу после этого.
        val key = split.kemCiphertext?.let { kem ->
            val decap = decapsulate
                ?: throw IdentityException("сообщение закрыто ML-KEM, а ключа ML-KEM нет")
            val kmaterial = decap(split.epoch, kem)
            try {
                PqKem.open(kmaterial, kem, outerKey, pqInfo(myDevice)) ?: outerKey
            } finally {
                kmaterial.fill(0)
                // The outer key is zeroed together with the ML-KEM material once the inner layer
                // is removed.
                outerKey.fill(0)
            }
        } ?: outerKey
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, unb64.decode(p.iv)))
            cipher.updateAAD(aad(p.from, p.dev, p.to))
            // doFinal throws if the ciphertext, nonce or AAD fields were altered.
            cipher.doFinal(unb64.decode(p.ct))
        } finally { key.fill(0) }
        return Opened(String(plain, Charsets.UTF_8), p.dev, p.from, p.to,
            senderState.revoked.contains(p.dev))
    }
}
