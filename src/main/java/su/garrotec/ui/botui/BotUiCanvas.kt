/*
 * Draws a bot-described vector canvas in which every shape field is either a constant or an
 * expression evaluated against an environment, then scaled from logical canvas units to pixels. A
 * single infinite transition supplies a frame time in seconds. On each draw, that time is merged
 * into the environment so expressions can animate. Shapes with a list expression are drawn once
 * per item, with the item and its index bound. Taps and drags are mapped back to logical
 * coordinates by point and sent to onAction as copies of the configured action, with tap_x/tap_y
 * merged into the scope.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Векторный canvas на Compose Canvas. Всё на экране — примитивы с
// вычисленными из EXPR координатами, цветом и (динамической) альфой;
// анимация — единый бесконечный `frameT` (0..3600 с), по которому
// пересчитываются все фигуры. Фигуры с `list=` дублируются по списку,
// а у каждой копии — своё окружение (frame, <alias>, index).
private const val HOUR_SECONDS = 3600f

@Composable
fun BotUiCanvasView(node: BotUiNode.Canvas, theme: BotUiTheme, onAction: (BotUiAction) -> Unit) {
    val scope = LocalBotUiScope.current
    val env = botUiEnv()
    val textMeasurer = rememberTextMeasurer()
    val frameT = rememberInfiniteTransition(label = "canvas")
    // The value rises linearly from 0 to 3600 over 3,600,000 ms, so it counts seconds, and it
    // restarts after an hour.
    val frame by frameT.animateFloat(
        initialValue = 0f,
        targetValue = HOUR_SECONDS,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3_600_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "frame",
    )

    // For example, a 200×100 canvas gives aspect 2, so the box is half as tall as it is wide.
    // Because the logical shape is kept, one scale factor serves both axes.
    val aspect = node.width / node.height
    var boxModifier: Modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(aspect)
        .clip(RoundedCornerShape(theme.radius.dp * 0.6f))
    // The background is added after clip, so it is painted inside the rounded corners.
    node.background?.let { boxModifier = boxModifier.background(it) }

    node.tap?.let { tapAction ->
        boxModifier = boxModifier.pointerInput(tapAction, node, scope, onAction) {
            // The tap action is a pointerInput key, so the detector restarts when the action
            // changes.
            detectTapGestures { offset -> onAction(tapAction.copy(scope = point(node, scope, offset, size.width.toFloat()))) }
        }
    }
    if (node.drag != null || node.dragEnd != null || node.dragStart != null) {
        boxModifier = boxModifier.pointerInput(node, scope, onAction) {
            // last starts at the drag start and accumulates each drag amount, so it tracks the
            // pointer position for end and cancel, which carry no position of their own.
            var last = Offset.Zero
            detectDragGestures(
                onDragStart = { start ->
                    last = start
                    node.dragStart?.let { a ->
                        onAction(a.copy(scope = point(node, scope, start, size.width.toFloat())))
                    }
                },
                onDragEnd = {
                    node.dragEnd?.let { a ->
                        onAction(a.copy(scope = point(node, scope, last, size.width.toFloat())))
                    }
                },
                onDragCancel = {
                    node.dragEnd?.let { a ->
                        onAction(a.copy(scope = point(node, scope, last, size.width.toFloat())))
                    }
                },
                onDrag = { change, amount ->
                    change.consume()
                    last += amount
                    node.drag?.let { a ->
                        onAction(a.copy(scope = point(node, scope, last, size.width.toFloat())))
                    }
                },
            )
        }
    }

    Canvas(modifier = boxModifier) {
        // sx is pixels per logical unit. For example, logical width 100 on a 300 px canvas gives
        // sx = 3.
        val sx = size.width / node.width
        // The animated state is read only when animate is set, so a static canvas does not redraw
        // every frame and its expressions see frame = 0.
        val ft = if (node.animate) frame.toDouble() else 0.0
        // Лимиты: отрисованных фигур ≤ 400, элементов списка у фигуры ≤ 200.
        var drawn = 0
        for (shape in node.shapes) {
            // A blank list yields one null item, so the shape is drawn once with no alias or
            // index. A list result that is not a list yields no items, so nothing is drawn.
            val items: List<Any?> = if (shape.list.isBlank()) {
                listOf(null)
            } else {
                val src = BotUiExpr.eval(shape.list, env)
                (src as? List<*>).orEmpty().take(200)
            }
            items.forEachIndexed { index, item ->
                if (drawn >= 400) return@forEachIndexed
                // A null element inside a list is treated like the single unlisted item and gets
                // no alias or index.
                val e = if (item == null) {
                    env + mapOf("frame" to ft)
                } else {
                    env + mapOf("frame" to ft, shape.alias to BotUiExpr.normalize(item), "index" to index.toDouble())
                }
                // Copies hidden by showIf do not count toward the 400 limit.
                if (shape.showIf.isNotBlank() && !BotUiExpr.truthy(shape.showIf, e)) return@forEachIndexed
                drawn++
                drawShape(shape, e, sx, theme, textMeasurer)
            }
        }
    }
}

private fun point(node: BotUiNode.Canvas, scope: Map<String, Any?>, offset: Offset, width: Float): Map<String, Any?> {
    val sx = width / node.width
    // This divides by the same scale used for drawing. For example, a tap at 150 px on a 300 px
    // canvas with logical width 100 gives tap_x = 50.
    return scope + mapOf("tap_x" to (offset.x / sx).toDouble(), "tap_y" to (offset.y / sx).toDouble())
}

private fun DrawScope.drawShape(
    shape: BotUiNode.Shape,
    env: Map<String, Any?>,
    sx: Float,
    theme: BotUiTheme,
    textMeasurer: TextMeasurer,
) {
    // The result is scaled to pixels. A missing or non-finite value returns the default unscaled,
    // which is why callers pass defaults already multiplied by sx.
    fun num(key: String, default: Float = 0f): Float {
        val e = shape.fields[key] ?: return default
        val v = if (e is BotUiCalc) BotUiExpr.eval(e.expr, env) else e
        val n = BotUiExpr.number(v)
        return if (n.isNaN() || n.isInfinite()) default else (n * sx).toFloat()
    }
    // Same as num but without scaling, for unitless values such as alpha.
    fun plain(key: String, default: Float): Float {
        val e = shape.fields[key] ?: return default
        val v = if (e is BotUiCalc) BotUiExpr.eval(e.expr, env) else e
        val n = BotUiExpr.number(v)
        return if (n.isNaN() || n.isInfinite()) default else n.toFloat()
    }
    val colorExpr = shape.fields["color"]
    val colorStr = when (colorExpr) {
        is BotUiCalc -> BotUiExpr.format(BotUiExpr.eval(colorExpr.expr, env))
        is String -> colorExpr
        else -> ""
    }
    // A blank color falls back to the theme accent, and parseColor also receives the accent as its
    // fallback.
    val base = if (colorStr.isBlank()) theme.accent else parseColor(colorStr, theme.accent)
    // The alpha multiplies the color's own alpha. For example, base 0.8 with alpha 0.5 gives 0.4.
    val color = base.copy(alpha = base.alpha * plain("alpha", 1f).coerceIn(0f, 1f))
    // Only a literal boolean true selects outline drawing.
    val stroke = shape.fields["stroke"] == true
    // Line width is kept at 0.5 px or more.
    val lineWidth = num("width", 1f * sx).coerceAtLeast(0.5f)

    when (shape.kind) {
        "circle" -> {
            val r = num("r", 1f * sx)
            // A non-positive radius draws nothing.
            if (r <= 0f) return
            if (stroke) {
                drawCircle(color, r, Offset(num("x"), num("y")), style = Stroke(width = lineWidth))
            } else {
                drawCircle(color, r, Offset(num("x"), num("y")))
            }
        }
        "line" -> drawLine(
            color,
            Offset(num("x1"), num("y1")),
            Offset(num("x2"), num("y2")),
            strokeWidth = lineWidth,
            cap = StrokeCap.Round,
        )
        "rect" -> {
            val w = num("w"); val h = num("h")
            // A rectangle with either side non-positive is skipped. The single radius value is
            // used for both corner axes.
            if (w <= 0f || h <= 0f) return
            val radius = CornerRadius(num("radius"), num("radius"))
            if (stroke) {
                drawRoundRect(color, Offset(num("x"), num("y")), Size(w, h), radius, Stroke(width = lineWidth))
            } else {
                drawRoundRect(color, Offset(num("x"), num("y")), Size(w, h), radius)
            }
        }
        "text" -> {
            val tRaw = shape.fields["text"]
            // Expressions are formatted, plain strings are interpolated against the environment,
            // and any other value is formatted directly.
            val text = when (tRaw) {
                is BotUiCalc -> BotUiExpr.format(BotUiExpr.eval(tRaw.expr, env))
                is String -> BotUiExpr.interpolate(tRaw, env)
                else -> BotUiExpr.format(tRaw)
            }
            if (text.isBlank()) return
            // The pixel size is divided by density to get sp, so the text scales with the canvas.
            // Text is cut to 120 characters before measuring.
            val fontPx = num("size", 4f * sx)
            val layout = textMeasurer.measure(
                text.take(120),
                style = TextStyle(color = color, fontSize = (fontPx / density).sp, fontWeight = FontWeight.Bold),
            )
            val align = shape.fields["align"]
            val tx = num("x")
            val ty = num("y")
            // The y coordinate is always the vertical center. For x, start anchors the left edge,
            // end anchors the right edge, and anything else centers. For example, x = 100 with
            // width 40 gives a left edge of 80 when centered.
            val topLeft = when (align) {
                "start" -> Offset(tx, ty - layout.size.height / 2f)
                "end" -> Offset(tx - layout.size.width, ty - layout.size.height / 2f)
                else -> Offset(tx - layout.size.width / 2f, ty - layout.size.height / 2f)
            }
            drawText(layout, color, topLeft = topLeft)
        }
    }
}
