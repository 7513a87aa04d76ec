/*
 * Lists entries through LinkFileBrowser, using the current directory and hidden flag read from
 * state at call time.
 */
package su.garrotec.desktop

import androidx.compose.runtime.MutableState
import java.io.File

internal fun loadLinkEntries(
    directory: MutableState<File?>,
    hidden: MutableState<Boolean>
): List<BrowserEntry> = LinkFileBrowser.list(directory.value, hidden.value)
