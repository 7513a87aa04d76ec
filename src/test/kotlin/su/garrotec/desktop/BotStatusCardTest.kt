/*
 * Renders the bot status card in a Compose UI test and checks its text, busy indicator and back
 * button. It also checks the size of the burst sprite sheet and the photo tint, and runs the
 * graphic preview's main in a separate process, which must exit cleanly and report its window
 * frame.
 */
package su.garrotec.desktop

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class BotStatusCardTest {
    @Test
    fun cardShowsJobAndBackReturns() = runComposeUiTest {
        var backs = 0
        // busy = true is the case that must show an indeterminate progress bar, which the
        // assertion below looks for.
        val job = BotUiState("preview", "Gen3D", "идёт", "1778059000000-preview", busy = true)
        // The back callback only counts its calls, so one click on the back label must leave
        // exactly one.
        setContent { BotStatusCard(job) { backs++ } }
        onNodeWithText("Gen3D").assertExists()
        onNodeWithText("1778059000000-preview").assertExists()
        onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        onNodeWithText("Назад").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun burstSheetIsTwentyFourTiles() {
        val sheet = MediaBurst.sheet!!
        assertEquals(1152 to 768, sheet.width to sheet.height)
        assertEquals(accent, MediaBurst.tint("photo"))
    }
}

class BotGraphicPreviewTest {
    @Test
    fun previewMainOpensItsWindowAndEndsOnClose() {
        // underDisplay gives back the exit code and the captured output of the named main class;
        // the output doubles as the failure message.
        val (code, out) = underDisplay("su.garrotec.desktop.BotGraphicPreviewKt")
        assertEquals(0, code, out)
        assert("frame|Gen3D 参考图|" in out) { out }
    }
}
