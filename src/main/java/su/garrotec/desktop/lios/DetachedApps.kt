package su.garrotec.desktop.lios

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.window.Window

/**
 * One OS window per session in [DetachedWindows.sessions]. Closing a window attaches its
 * session back to the main window; [LiosDesktop.close] does the same for a closed app.
 */
@Composable
fun DetachedApps(icon: Painter?) {
    for (session in DetachedWindows.sessions) {
        key(session.sessionId) {
            Window(
                onCloseRequest = { DetachedWindows.attach(session) },
                title = session.manifest.name,
                icon = icon,
            ) {
                // The session view the LiOS screens show in the main window.
                LiosSessionView(session)
            }
        }
    }
}
