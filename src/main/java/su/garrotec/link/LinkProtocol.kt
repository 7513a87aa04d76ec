package su.garrotec.link

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import su.garrotec.link.vault.KeyVaultCrypto

/** Один кадр связи: тип и тело. */
class LinkFrame(val type: Int, val payload: ByteArray)

/**
 * Кадры связи: тип (1 байт) | длина (4 байта, big-endian) | тело. Тип 0 — hello, открытым текстом;
 * всё остальное идёт через [LinkCrypto].
 */
object LinkProtocol {
	const val HELLO = 0
	const val CONTROL = 1
	const val DATA = 2

	/** Тело кадра не больше 1 МиБ и тега GCM. */
	const val MAX_BODY = 1024 * 1024 + 16

	fun write(out: OutputStream, crypto: LinkCrypto?, type: Int, payload: ByteArray) {
		val length = payload.size + if (crypto == null) 0 else LinkCrypto.TAG_BYTES
		if (length > MAX_BODY) throw IOException("кадр слишком велик: $length")
		val header = header(type, length)
		val body = crypto?.seal(header, payload) ?: payload
		// One write and one flush per frame: MessageTransport sends each flush as one message.
		out.write(header + body)
		out.flush()
	}

	/** null — вход чисто закончился; испорченный, пропущенный или слишком большой кадр бросает. */
	fun read(input: InputStream, crypto: LinkCrypto?): LinkFrame? {
		val type = input.read()
		if (type < 0) return null
		val data = DataInputStream(input)
		val length = try { data.readInt() } catch (e: EOFException) { throw IOException("кадр оборван", e) }
		if (length < 0 || length > MAX_BODY) throw IOException("недопустимая длина кадра: $length")
		val body = ByteArray(length)
		try { data.readFully(body) } catch (e: EOFException) { throw IOException("кадр оборван", e) }
		return LinkFrame(type, crypto?.open(header(type, length), body) ?: body)
	}

	private fun header(type: Int, length: Int): ByteArray =
		ByteBuffer.allocate(5).put(type.toByte()).putInt(length).array()
}

/**
 * Шифр одного соединения: по ключу AES-256-GCM на каждое направление и счётчики кадров.
 * Nonce = 4 байта направления + 8 байт счётчика (не передаётся), AAD = заголовок кадра.
 * Счётчики меняются при каждом кадре, поэтому запись идёт под замком соединения.
 */
class LinkCrypto private constructor(
	private val sendKey: ByteArray,
	private val receiveKey: ByteArray,
	private val sendTag: Int,
	private val receiveTag: Int,
	/** Отпечаток рукопожатия: из него код сверки и доказательства возобновления. */
	val verification: ByteArray,
) {
	private var sent = 0L
	private var received = 0L

	@Synchronized
	internal fun seal(header: ByteArray, plain: ByteArray): ByteArray =
		cipher(Cipher.ENCRYPT_MODE, sendKey, sendTag, sent++, header).doFinal(plain)

	@Synchronized
	internal fun open(header: ByteArray, body: ByteArray): ByteArray = try {
		cipher(Cipher.DECRYPT_MODE, receiveKey, receiveTag, received++, header).doFinal(body)
	} catch (e: Exception) {
		throw IOException("кадр не прошёл проверку", e)
	}

	private fun cipher(mode: Int, key: ByteArray, tag: Int, counter: Long, aad: ByteArray): Cipher {
		val nonce = ByteBuffer.allocate(12).putInt(tag).putLong(counter).array()
		return Cipher.getInstance("AES/GCM/NoPadding").apply {
			init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BYTES * 8, nonce))
			updateAAD(aad)
		}
	}

	companion object {
		const val TAG_BYTES = 16
		private const val PHONE_TO_DESK = 1
		private const val DESK_TO_PHONE = 2

		/** Одноразовая пара P-256 для одного рукопожатия. */
		fun ephemeral(): KeyPair =
			KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

		/**
		 * Ключи соединения для стороны [side] ("phone" или "desk"): ECDH одноразовых ключей вместе с
		 * ключом из QR [sessionKey], привязанные к обоим hello. Без [sessionKey] первый кадр не открыть.
		 */
		fun derive(
			side: String,
			own: KeyPair,
			peerEphemeral: ByteArray,
			sessionKey: ByteArray,
			phoneHello: ByteArray,
			deskHello: ByteArray,
		): LinkCrypto {
			require(side == "phone" || side == "desk") { "неизвестная сторона: $side" }
			val secret = KeyVaultCrypto.ecdh(own, peerEphemeral) + sessionKey
			val transcript = MessageDigest.getInstance("SHA-256").digest(phoneHello + deskHello)
			fun key(label: String) = KeyVaultCrypto.kdf(secret, "garrotec-link/3/$label".toByteArray() + transcript)
			val toDesk = key("phone>desk")
			val toPhone = key("desk>phone")
			val verification = key("verify")
			return if (side == "phone") LinkCrypto(toDesk, toPhone, PHONE_TO_DESK, DESK_TO_PHONE, verification)
			else LinkCrypto(toPhone, toDesk, DESK_TO_PHONE, PHONE_TO_DESK, verification)
		}
	}
}
