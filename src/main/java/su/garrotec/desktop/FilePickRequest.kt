/*
 * Describes a file-picker request: its title, button label, multi-select flag and result callback.
 */
package su.garrotec.desktop

import java.io.File

data class FilePickRequest(
    val title: String,
    val action: String = "Добавить",
    val multiple: Boolean = true,
    val onPicked: (List<File>) -> Unit,
)
