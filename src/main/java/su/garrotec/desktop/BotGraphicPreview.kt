/*
 * Opens a desktop window that previews the bot status card with a fixed, busy sample state.
 * Closing the window exits the application, and the back action does nothing.
 */
package su.garrotec.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(
        onCloseRequest = ::exitApplication,
        title = "Gen3D 参考图",
    ) {
        MaterialTheme {
            BotStatusCard(
                item = BotUiState(
                    media = "preview",
                    title = "Gen3D 参考图",
                    text = "手机正在生成 3D 参考图",
                    link = "1778059000000-preview",
                    busy = true,
                ),
                back = {},
            )
        }
    }
}
