/*
 * Draws the 14 dp close icon shown next to a file that can be removed.
 */
package su.garrotec.desktop

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun CloseIcon(file: File) {
    // The description includes the file name, so each remove icon reads distinctly to screen
    // readers.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Убрать ${file.name}",
        modifier = Modifier.size(14.dp)
    )
}
