package su.garrotec.link

/** Что из буфера обмена можно отправить по связи. */
object LinkClipboard {
	/** Не больше 64 КиБ в UTF-8. */
	const val MAX_BYTES = 64 * 1024

	/** Пустой текст (в том числе нетекстовый буфер) не отправляется никогда. */
	fun fits(text: String): Boolean = text.isNotEmpty() && text.toByteArray(Charsets.UTF_8).size <= MAX_BYTES
}
