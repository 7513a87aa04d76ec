/*
 * Sorts files into filter kinds by their lowercase extension; unknown or missing extensions count
 * as documents, so "Clip.MOV" is VIDEO and "notes" is DOCUMENT.
 */
package su.garrotec.desktop

import java.io.File

enum class FileKind(val label: String) {
    ALL("Все"),
    PHOTO("Фото"),
    VIDEO("Видео"),
    AUDIO("Аудио"),
    DOCUMENT("Документы");

    /**
     * of never returns ALL, so ALL matches only through the first check.
     */
    fun matches(file: File): Boolean = this == ALL || of(file) == this

    companion object {
        /** Тип по расширению; всё прочее — документы. */
        fun of(file: File): FileKind = when (file.extension.lowercase()) {
            "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "avif" -> PHOTO
            "mp4", "mkv", "mov", "webm", "avi", "m4v" -> VIDEO
            "mp3", "m4a", "aac", "ogg", "opus", "wav", "flac" -> AUDIO
            else -> DOCUMENT
        }
    }
}
