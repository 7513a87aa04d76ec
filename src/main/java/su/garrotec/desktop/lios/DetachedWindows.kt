package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Sessions of lapps that are shown in their own OS windows. */
object DetachedWindows {
    val sessions: SnapshotStateList<DesktopSession> = mutableStateListOf()

    fun detach(session: DesktopSession) {
        // Keeps each session listed at most once.
        if (session !in sessions) sessions.add(session)
    }

    fun attach(session: DesktopSession) {
        // Does nothing if the session was not detached.
        sessions.remove(session)
    }
}
