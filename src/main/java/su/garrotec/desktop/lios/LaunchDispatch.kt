/*
 * Hands every task to SwingUtilities.invokeLater, so it runs on the Swing event thread.
 */
package su.garrotec.desktop.lios

import javax.swing.SwingUtilities

internal object LaunchDispatch : (Runnable) -> Unit {
    override fun invoke(task: Runnable) = SwingUtilities.invokeLater(task)
}
