package su.garrotec.desktop

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

fun readSystemClipboard(): String? =
    try {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard

        // Non-text content reads as an empty string, not null, so poll still counts it as a
        // change.
        if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            clipboard.getData(DataFlavor.stringFlavor) as? String ?: ""
        } else {
            ""
        }
    } catch (_: Exception) {
        // Буфер недоступен; сообщаем об этом через null.
        null
    }

fun writeSystemClipboard(text: String) {
    val selection = StringSelection(text)

    Toolkit.getDefaultToolkit().systemClipboard.setContents(selection, selection)
}
