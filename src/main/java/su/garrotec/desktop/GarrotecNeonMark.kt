/*
 * Paints a round badge mark onto a Compose canvas. Every design-grid point goes through the local
 * mapper p, so one scale factor sizes the optional gradient disc, two radial glows, the stroked
 * letter and the filled star. Later draws paint over earlier ones, so the glows sit beneath the
 * letter and the star lands on top.
 */
package su.garrotec.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws the neon Garrotec "L" and star mark, scaled to [side] and centred on [c]. */
internal fun DrawScope.drawGarrotecNeonMark(
    side: Float,
    c: Offset,
    background: Boolean = true,
) {
    // The design grid spans 72 units, from 18 to 90. With side 144, s is 2 and grid point (54,54)
    // maps exactly to c.
    val s = side / 72f
    // Maps a point of the mark's design grid to canvas coordinates.
    fun p(x: Float, y: Float) = Offset(
        c.x - side / 2f + (x - 18f) * s,
        c.y - side / 2f + (y - 18f) * s,
    )
    if (background) {
        drawCircle(
            brush = Brush.linearGradient(NeonMark.BG, p(18f, 18f), p(90f, 90f)),
            radius = side / 2f,
            center = c,
        )
    }
    val glowL = p(50f, 58f)
    drawCircle(
        Brush.radialGradient(listOf(Color(0x5500E5FF), Color(0x0000E5FF)), glowL, 26f * s),
        26f * s, glowL,
    )
    val glowStar = p(62.8f, 43.9f)
    drawCircle(
        Brush.radialGradient(listOf(Color(0x77FF5CC8), Color(0x00FF5CC8)), glowStar, 12f * s),
        12f * s, glowStar,
    )
    val letter = Path().apply {
        // The first point starts the path and each later point adds a line, so the letter stays an
        // open polyline.
        NeonMark.L.forEachIndexed { i, (x, y) ->
            val o = p(x, y)
            if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y)
        }
    }
    drawPath(
        letter, Brush.linearGradient(
            colorStops = NeonMark.LETTER_STOPS.zip(NeonMark.LETTER).toTypedArray(),
            start = p(36f, 38f), end = p(66f, 74f),
        ),
        style = Stroke(NeonMark.L_WIDTH * s, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
    val star = Path().apply {
        NeonMark.STAR.forEachIndexed { i, (x, y) ->
            val o = p(x, y)
            if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y)
        }
        // Closing the outline lets the default fill cover the whole star.
        close()
    }
    drawPath(star, Color.White)
}
