/*
 * Packages a link's files and message ids for drag and drop, and advertises only the flavors that
 * actually have data. The flavor list is fixed at construction, so the flavor queries and
 * getTransferData always agree.
 */
package su.garrotec.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/**
 * Перетаскиваемое содержимое ссылки: её файлы и/или id её сообщений.
 *
 * Файлы уходят как [java.awt.datatransfer.DataFlavor.javaFileListFlavor],
 * а id сообщений — отдельным вкусом [MESSAGE_FLAVOR].
 *
 * @param files перетаскиваемые файлы. Могут быть пусты.
 * @param messageIds id сообщений; пустые и повторы отбрасываются. Могут быть пусты.
 */
class LinkTransferable(
    private val files: List<File>,
    messageIds: List<String>,
) : Transferable {

    /** Для одного сообщения; пустой [messageId] отбрасывается. */
    constructor(files: List<File>, messageId: String?) : this(files, listOfNotNull(messageId?.takeIf { it.isNotBlank() }))

    /**
     * Blank ids are dropped and duplicates removed, keeping first-seen order: ["a", " ", "a", "b"]
     * becomes ["a", "b"].
     */
    private val ids: List<String> = messageIds.filter { it.isNotBlank() }.distinct()

    private val flavors: Array<DataFlavor> = buildList {
        if (files.isNotEmpty()) add(DataFlavor.javaFileListFlavor)
        if (ids.isNotEmpty()) add(MESSAGE_FLAVOR)
    }.toTypedArray()

    /**
     * Returns a copy so callers cannot alter the shared array.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

    /**
     * The emptiness checks repeat the ones used for the flavor list, so an unadvertised flavor
     * throws instead of returning empty data.
     */
    override fun getTransferData(flavor: DataFlavor): Any = when {
        flavor == DataFlavor.javaFileListFlavor && files.isNotEmpty() -> files
        // All ids travel as one string, newline-separated, matching the MESSAGE_FLAVOR format.
        flavor == MESSAGE_FLAVOR && ids.isNotEmpty() -> ids.joinToString("\n")
        else -> throw UnsupportedFlavorException(flavor)
    }

    companion object {
        /** Свой вкус для id сообщений: строка, по одному id на строку. */
        val MESSAGE_FLAVOR = DataFlavor("application/x-garrotec-message;class=java.lang.String", "Сообщения Garrotec")
    }
}
