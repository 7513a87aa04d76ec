/*
 * Reads message ids and the drop location from incoming Compose drag-and-drop events, and starts
 * an outgoing native drag from a Swing window. The incoming helpers go through the event's AWT
 * side and return an empty list or null when that side, the message flavor or a location is
 * absent. The outgoing drag installs a TransferHandler on the window's content pane and fakes a
 * mouse-drag at the current pointer. It reports whether the target accepted the transfer through
 * onDone.
 */
package su.garrotec.desktop

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.geometry.Offset
import java.awt.MouseInfo
import java.awt.Point
import java.awt.Window
import java.awt.datatransfer.Transferable
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.TransferHandler

/** id сообщений, которые несёт входящее перетаскивание. */
@OptIn(ExperimentalComposeUiApi::class)
fun messageIdsFrom(event: DragAndDropEvent): List<String> {
    // Reading awtTransferable can throw when the event has no AWT backing; runCatching turns that
    // into an empty result.
    val t = runCatching { event.awtTransferable }.getOrNull() ?: return emptyList()
    if (!t.isDataFlavorSupported(LinkTransferable.MESSAGE_FLAVOR)) return emptyList()
    // The payload is one newline-separated string; " a\n\nb\na" becomes [a, b] after trimming,
    // dropping blanks and removing duplicates.
    return (runCatching { t.getTransferData(LinkTransferable.MESSAGE_FLAVOR) }
        .getOrNull() as? String)
        ?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct()
        .orEmpty()
}

/** Точка отпускания: координаты AWT, переведённые в пиксели умножением на density. */
@OptIn(ExperimentalComposeUiApi::class)
fun dropPoint(event: DragAndDropEvent, density: Float): Offset? {
    val e = event.nativeEvent
    // Only drag-over and drop events carry a location; any other native event yields null.
    val p = when (e) {
        is DropTargetDragEvent -> e.location
        is DropTargetDropEvent -> e.location
        else -> null
    } ?: return null
    // For example, location (100, 40) at density 2 gives Offset(200, 80).
    return Offset(p.x * density, p.y * density)
}

/** id первого перетаскиваемого сообщения. */
fun messageIdFrom(event: DragAndDropEvent): String? = messageIdsFrom(event).firstOrNull()

/**
 * Запускает системное (нативное) перетаскивание из окна.
 * onDone(true), если цель приняла перенос, иначе onDone(false).
 */
fun startSystemDrag(
    window: Window?,
    transferable: Transferable,
    onDone: (accepted: Boolean) -> Unit,
) {
    val root = (window as? RootPaneContainer)?.contentPane as? JComponent
    // Without a Swing content pane no drag can start, so failure is reported at once.
    if (root == null) { onDone(false); return }
    // Installing the handler and exporting run later on the Swing event thread, so onDone is never
    // called before this function returns.
    SwingUtilities.invokeLater {
        // TransferHandler источника: exportDone сообщает, принят ли перенос (action != NONE).
        val handler = object : TransferHandler() {
            override fun getSourceActions(c: JComponent) = COPY
            override fun createTransferable(c: JComponent) = transferable
            // Called when the drag finishes; NONE means the target rejected it or the drag was
            // cancelled.
            override fun exportDone(source: JComponent, data: Transferable, action: Int) {
                onDone(action != NONE)
            }
        }
        // The handler stays on the content pane after the drag ends.
        root.transferHandler = handler
        // With no pointer info the drag starts from the origin; convertPointFromScreen rewrites
        // the point in place into content-pane coordinates.
        val mouse = MouseInfo.getPointerInfo()?.location ?: Point(0, 0)
        SwingUtilities.convertPointFromScreen(mouse, root)
        // The synthetic drag with the left button held serves as the gesture that exportAsDrag
        // starts from.
        val press = MouseEvent(root, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(),
            InputEvent.BUTTON1_DOWN_MASK, mouse.x, mouse.y, 0, false)
        // If exportAsDrag throws, the caller still gets onDone(false).
        runCatching { handler.exportAsDrag(root, press, TransferHandler.COPY) }.onFailure { onDone(false) }
    }
}
