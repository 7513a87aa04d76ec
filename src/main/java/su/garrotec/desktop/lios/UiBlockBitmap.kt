package su.garrotec.desktop.lios

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image
import su.garrotec.lios.LiosUi

/**
 * Разбор картинки [block]-а в `ImageBitmap` для Compose. Если у блока задан
 * ассет, байты берутся из ассетов сессии; иначе — из base64 в `data`.
 * Декодирует их тот же `Image.makeFromEncoded`. Не разобралось — `null`.
 */
internal suspend fun uiBlockBitmap(block: LiosUi.Block, session: DesktopSession): ImageBitmap? {
    // Callers must pass an Image block; any other block throws here, outside runCatching.
    val image = block as LiosUi.Block.Image
    val bytes = if (image.asset.isNotEmpty()) {
        session.assets[image.asset.removePrefix("assets/")]
    } else {
        // The MIME decoder tolerates line breaks in the base64; malformed input gives null.
        runCatching { Base64.getMimeDecoder().decode(image.data) }.getOrNull()
    }
    return bytes?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
}
