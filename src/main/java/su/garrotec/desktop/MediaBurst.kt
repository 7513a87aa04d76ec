package su.garrotec.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

/**
 * Sprite-sheet вспышки: 24 кадра сеткой по 6 колонок, ячейки по 192 px,
 * тонируется цветом типа вложения.
 */
internal object MediaBurst {
    /**
     * 24 frames over 6 columns make 4 rows, so the sheet spans 1152×768 px.
     */
    const val FRAMES = 24
    const val COLUMNS = 6
    const val TILE = 192

    /** `null`, если ресурс не упакован (тогда вспышки нет) или файл битый. */
    val sheet: ImageBitmap? by lazy {
        // Read errors become null, and lazy keeps that null, so loading is never retried.
        runCatching {
            MediaBurst::class.java.getResourceAsStream("/media_burst.png")
                ?.use { ImageIO.read(it)?.toComposeImageBitmap() }
        }.getOrNull()
    }

    /** Цвет тонировки вспышки по типу вложения. */
    fun tint(kind: String): Color = when (kind) {
        "video" -> Color(0xFF9B8CFF)
        "voice" -> Color(0xFF7C6CFF)
        "videoNote" -> Color(0xFF9B8CFF)
        "sticker" -> Color(0xFFFF7FB0)
        "document" -> Color(0xFFE8B15A)
        else -> accent
    }
}
