/*
 * Runs each given task later on the Swing event dispatch thread.
 */
package su.garrotec.desktop.lios

import javax.swing.SwingUtilities

internal object BackgroundTickDispatch : (Runnable) -> Unit {
    override fun invoke(task: Runnable) {
        SwingUtilities.invokeLater(task)
    }
}
