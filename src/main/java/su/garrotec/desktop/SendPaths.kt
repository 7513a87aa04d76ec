/*
 * Builds the drawing geometry for a send icon: a folded letter, a four-pointed star and an arrow
 * made of a shaft and a triangular head. Every shape is given in a 72-unit grid and passed through
 * p once, at construction, so all paths, stroke widths and gradient ends scale with sidePx. Both
 * brushes share the NeonMark.LETTER colours. shaftUpTo trims the shaft so it can be drawn partway.
 */
package su.garrotec.desktop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.sqrt

/**
 * Геометрия иконки отправки. Координаты заданы в сетке 72 единицы:
 * [p] смещает их на -18 и масштабирует под размер холста.
 */
internal class SendPaths(sidePx: Float) {

    /**
     * Pixels per grid unit; sidePx 144 gives s = 2.
     */
    val s = sidePx / 72f

    /**
     * With s = 2, p(40.6, 42) gives (45.2, 48), and grid point (18, 18) lands at the canvas
     * origin.
     */
    fun p(x: Float, y: Float) = Offset((x - 18f) * s, (y - 18f) * s)

    /**
     * Each path must begin with from, because lineTo draws from the current point.
     */
    private fun Path.to(x: Float, y: Float) {
        val point = p(x, y)
        lineTo(point.x, point.y)
    }

    private fun Path.from(x: Float, y: Float) {
        val point = p(x, y)
        moveTo(point.x, point.y)
    }

    // ── Бумажное письмо: (40.6,42) → сгиб (40.6,69.2) → (60.8,69.2) ──

    val letter: Path = Path().apply {
        from(40.6f, 42f); to(40.6f, 69.2f); to(60.8f, 69.2f)
    }

    // ── Звезда вокруг starCenter

    val starCenter = p(62.8f, 43.9f)

    /**
     * Tips sit 9.1 units from starCenter, and the inner corners sit 1.485 units off on each axis;
     * close() returns to the top tip.
     */
    val star: Path = Path().apply {
        from(62.8f, 34.80f); to(64.285f, 42.415f); to(71.90f, 43.90f)
        to(64.285f, 45.385f); to(62.8f, 53.00f); to(61.315f, 45.385f)
        to(53.70f, 43.90f); to(61.315f, 42.415f); close()
    }

    // ── Градиентные обводки — общий градиент NeonMark.LETTER

    /** «Письмо». */
    val letterStroke = Stroke(width = NeonMark.L_WIDTH * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val letterBrush: Brush = Brush.linearGradient(
        NeonMark.LETTER, p(36f, 38f), p(66f, 74f),
    )
    /**
     * Lies inside the letter's corner, between x 40.6–60.8 and y 42–69.2.
     */
    val letterGlow = p(50f, 58f)

    /** «Самолёт»: древко и наконечник. */
    val shaft: Path = Path().apply { from(43f, 66f); to(64.5f, 44.5f) }
    val head: Path = Path().apply {
        from(70.5f, 38.5f); to(68.2f, 48.2f); to(60.8f, 40.8f); close()
    }
    val headPivot = p(66.5f, 42.5f)
    val shaftStroke = Stroke(width = 7f * s, cap = StrokeCap.Round)
    /**
     * Runs from the shaft's tail at (43,66) towards the head at (70,39).
     */
    val arrowBrush: Brush = Brush.linearGradient(
        NeonMark.LETTER, p(43f, 66f), p(70f, 39f),
    )

    /** Единичное направление хвост → наконечник. */
    val dir = Offset(1f, -1f) / sqrt(2f)

    /** Частичный штрих от хвоста до [fraction] длины древка. */
    fun shaftUpTo(fraction: Float): Path {
        // For fractions of 1 or more, this returns the shared shaft object itself rather than a
        // copy.
        if (fraction >= 1f) return shaft
        val partial = Path()
        val measure = PathMeasure()
        measure.setPath(shaft, false)
        // The shaft spans 21.5 units on each axis, about 30.4 units long. A fraction of 0.5 keeps
        // 15.2·s pixels from the tail. Negative fractions clamp to an empty segment.
        measure.getSegment(0f, measure.length * fraction.coerceIn(0f, 1f), partial, true)
        return partial
    }
}
