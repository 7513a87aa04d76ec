/*
 * Shows one bot job as a card. It has a title, then a row with a spinner while the job is busy and
 * its status text. Below that come the job link as selectable text and a back button that hands
 * control to the caller.
 */
package su.garrotec.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Состояние одной работы бота: чья она, заголовок, текст, ссылка (id работы) и идёт ли она ещё. */
data class BotUiState(
    val media: String,
    val title: String,
    val text: String,
    val link: String,
    val busy: Boolean,
)

/** Карточка работы бота; «Назад» отдаёт управление [back]. */
@Composable
fun BotStatusCard(item: BotUiState, back: () -> Unit) {
    Card(Modifier.padding(12.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.title, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The spinner and the text share one row, so a busy job with blank text shows only
                // the spinner, and a finished one with blank text shows an empty row.
                if (item.busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                if (item.text.isNotBlank()) Text(item.text)
            }
            // Selection lets the user copy the job id. A blank link hides the line entirely.
            if (item.link.isNotBlank()) SelectionContainer { Text(item.link, fontSize = 12.sp) }
            TextButton(onClick = back) { Text("Назад") }
        }
    }
}
