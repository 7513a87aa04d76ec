/*
 * Shows a file's name on one line, at most 240 dp wide, and ends it with an ellipsis when the name
 * is longer.
 */
package su.garrotec.desktop

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
internal fun FileNameLabel(file: File) {
    Text(
        text = file.name,
        modifier = Modifier.widthIn(max = 240.dp),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
