/*
 * Draws the inside of the confirm button for a file pick: an 18 dp check icon, a 6 dp gap, then
 * the request's action text.
 */
package su.garrotec.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ButtonContent(request: FilePickRequest) {
    Icon(Icons.Default.Check, contentDescription = null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // No wrapping and a single line keep a long action label from making the button taller.
    Text(request.action, fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
}
