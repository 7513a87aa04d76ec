/*
 * Describes one file-browser row with its size and modification time.
 */
package su.garrotec.desktop

import java.io.File

data class BrowserEntry(val file: File, val directory: Boolean, val size: Long, val modified: Long)
