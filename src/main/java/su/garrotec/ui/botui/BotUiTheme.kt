/*
 * Groups five colors and a radius into one immutable value, compared by content.
 */
package su.garrotec.ui.botui

import androidx.compose.ui.graphics.Color

data class BotUiTheme(
    val accent: Color,
    val background: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,
    val radius: Float,
)
