/*
 * Immutable record of one shape's drawing values; fill is nullable, and data-class equality
 * compares every field, including the point list.
 */
package su.garrotec.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class BotGraphicShape(
    val kind: String,
    val points: List<Offset>,
    val color: Color,
    val fill: Color?,
    val width: Float,
    val text: String,
    val textSize: Float,
    val drawFrom: Float,
    val drawTo: Float,
    val pulse: Boolean,
)
