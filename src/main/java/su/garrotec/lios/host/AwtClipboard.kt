/*
 * Exposes the AWT system clipboard as a HostClipboard for plain text. Both directions cap the text
 * at 20,000 characters and turn failures into null or false.
 */
package su.garrotec.lios.host

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import su.garrotec.lios.hostadapter.HostClipboard

/** [HostClipboard] через системный буфер AWT. */
class AwtClipboard : HostClipboard {
    override val via = "системный буфер (AWT)"
    /**
     * A clipboard that holds no string, or that throws while being read, yields null.
     */
    override fun read(): String? = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
    }.getOrNull()?.take(20_000)

    override fun write(text: String): Boolean = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text.take(20_000)), null)
        true
    }.getOrDefault(false)
}
