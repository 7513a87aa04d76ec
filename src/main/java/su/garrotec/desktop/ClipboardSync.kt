package su.garrotec.desktop

import su.garrotec.link.LinkClipboard

class ClipboardSync(
    private val read: () -> String?,
    private val write: (String) -> Unit,
) {
    @Volatile
    var enabled: Boolean = true

    private var primed = false
    private var lastSeen: String? = null

    @Synchronized
    fun poll(): String? {
        val raw = read() ?: return null
        val text = normalize(raw)
        // Первый опрос только запоминает исходное содержимое без отправки.
        if (!primed) {
            primed = true
            lastSeen = text
            return null
        }
        if (text != lastSeen) {
            // Updated even when disabled or too large, so that text is dropped rather than sent
            // later.
            lastSeen = text
            return text.takeIf { enabled && LinkClipboard.fits(it) }
        }
        return null
    }

    @Synchronized
    fun applyIncoming(text: String) {
        // Recorded before writing, so the next poll sees no change and does not echo the incoming
        // text back.
        lastSeen = normalize(text)
        primed = true
        runCatching { write(text) }
    }

    @Synchronized
    fun reset() {
        primed = false
        lastSeen = null
    }

    private fun normalize(text: String): String = text.replace("\r\n", "\n")
}
