/*
 * Immutable record pairing canvas size, colors, duration and loop flag with a list of
 * BotGraphicShape entries.
 */
package su.garrotec.ui.screens

import androidx.compose.ui.graphics.Color

data class BotGraphicSpec(
    val title: String,
    val body: String,
    val canvasWidth: Float,
    val canvasHeight: Float,
    val background: Color,
    val accent: Color,
    val durationMs: Int,
    val loop: Boolean,
    val shapes: List<BotGraphicShape>,
)
