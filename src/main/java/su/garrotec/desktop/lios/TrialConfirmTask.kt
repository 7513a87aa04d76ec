/*
 * A timer task that, when fired, moves onto the Swing event thread and confirms the trial only if
 * the session is still running then.
 */
package su.garrotec.desktop.lios

import java.util.TimerTask

import javax.swing.SwingUtilities

class TrialConfirmTask internal constructor(
    private val launchSession: DesktopSession,
    private val launchId: String
) : TimerTask() {
    override fun run() {
        SwingUtilities.invokeLater {
            if (launchSession.state == DesktopSession.State.RUNNING) {
                LiosDesktop.confirmTrial(launchId)
            }
        }
    }
}
