package su.garrotec.desktop.lios

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/**
 * Картинка из ассетов сессии для Compose: путь берётся без префикса `assets/`,
 * байты разбирает [org.jetbrains.skia.Image.makeFromEncoded]. Нет такого
 * ассета или не разобралось — `null`, а не исключение.
 */
internal suspend fun assetImageBitmap(session: DesktopSession, src: String): ImageBitmap? {
    // Asset keys lack the "assets/" prefix; a src without that prefix is used unchanged.
    val path = src.removePrefix("assets/")
    val bytes = session.assets[path] ?: return null
    // Bytes that fail to decode yield null instead of throwing.
    return runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
}
