/*
 * Draws bot UI charts on a Compose Canvas as a smoothed line, a filled area, bars or candlesticks,
 * and shows a horizontally scrolling ticker row. On each data update the previous series is kept
 * in state and blended into the new one by an animation value from 0 to 1, while a separate
 * endless pulse drives the "now" marker. Every frame first works out the value range and a
 * value-to-pixel mapping, then draws the grid, the series, the last-value guide with its price tag
 * and sparse X labels in that order. formatValue turns numbers into short strings for the price
 * tag.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Rising colour, used for bullish candles and for a series whose last value is at or above its
 * first.
 */
private val UP = Color(0xFF34D399)
private val DOWN = Color(0xFFFF4D6D)

/**
 * График. Плавно интерполирует значения между обновлениями данных, поэтому
 * линия перетекает, а не прыгает.
 */
@Composable
internal fun BotUiChartView(node: BotUiNode.Chart, theme: BotUiTheme) {
    val measurer = rememberTextMeasurer()
    // plays the morph once per data update; the previous series stays in state
    // until the animation has finished, so each frame interpolates old -> new.
    var from by remember { mutableStateOf(node.values) }
    // Kept separately from the linear series so candle charts can morph and fade in new candles
    // independently.
    var fromCandles by remember { mutableStateOf(node.candles) }
    // Starts at 1 so that a chart drawn before the effect runs shows the current data unblended.
    val morph = remember { Animatable(1f) }
    // A change to either series cancels the running morph and restarts it; the previous "from"
    // values stay as the start point.
    LaunchedEffect(node.values, node.candles) {
        morph.snapTo(0f)
        morph.animateTo(1f, tween(650))
        // Only after the tween finishes do the new series become the base, so the next update
        // starts from fully settled data.
        from = node.values
        fromCandles = node.candles
    }
    // "now" dot pulses continuously
    val pulse = rememberInfiniteTransition(label = "now")
    // Swings between 0.35 and 1 and back every 900 ms; it scales the now-dot halo and the live
    // candle's opacity.
    val nowA by pulse.animateFloat(
        0.35f, 1f,
        infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "now",
    )
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(node.height.dp)
            .clip(RoundedCornerShape((theme.radius * 0.6f).dp))
            .background(theme.background.copy(alpha = 0.55f)),
    ) {
        val padT = 10.dp.toPx()
        // Extra bottom space is reserved only when there are X labels to draw under the plot.
        val padB = if (node.labels.isNotEmpty()) 16.dp.toPx() else 8.dp.toPx()
        val padL = 8.dp.toPx()
        // right padding leaves room for the value "price tag"
        val padR = 46.dp.toPx()
        // w and h are the plot area inside the paddings; the price tag is drawn into the right
        // padding beyond w.
        val w = size.width - padL - padR
        val h = size.height - padT - padB
        val t = morph.value

        // ---------- interpolated series ----------
        // linear series are lerped value-by-value; candle series are lerped
        // candle-by-candle (new candles fade in).
        val cur = node.values
        // Points beyond the old series have no start value and use their target, so they appear in
        // place; e.g. from 10 to 20 at t = 0.5 gives 15.
        val v = cur.mapIndexed { i, to ->
            val fr = from.getOrNull(i) ?: to
            fr + (to - fr) * t
        }
        val curC = node.candles
        // Each OHLC field is blended on its own, with the same fallback for candles that did not
        // exist before.
        val cv = curC.mapIndexed { i, to ->
            val fr = fromCandles.getOrNull(i) ?: to
            BotUiNode.Candle(
                fr.open + (to.open - fr.open) * t,
                fr.high + (to.high - fr.high) * t,
                fr.low + (to.low - fr.low) * t,
                fr.close + (to.close - fr.close) * t,
            )
        }
        // Candles take priority: when any candles are present, the linear values are ignored for
        // scaling and drawing.
        val baseCount = if (cv.isNotEmpty()) cv.size else v.size
        // With no candles and no values there is nothing to scale, so the whole frame is skipped
        // after the background.
        var lo = if (cv.isNotEmpty()) cv.minOf { it.low } else (v.minOrNull() ?: return@Canvas)
        var hi = if (cv.isNotEmpty()) cv.maxOf { it.high } else v.maxOrNull()!!
        // bars must sit on a real 0 baseline inside the plot, otherwise negative values get chopped
        // and all-negative bars run past the top
        if (node.kind == "bars") { lo = minOf(0f, lo); hi = maxOf(0f, hi) }
        // A flat series would give a zero span and a division by zero in yOf; e.g. all values 5
        // become lo 4, hi 6, so the line sits mid-height.
        if (hi - lo < 1e-6f) { hi += 1f; lo -= 1f }
        val span = hi - lo
        // Maps a value to a pixel row, with hi at the top; e.g. lo 0, hi 100, padT 10, h 100 puts
        // 25 at y = 85.
        fun yOf(value: Float) = padT + h * (1f - (value - lo) / span)

        // ---------- grid (3 guides between min/max) ----------
        val gridColor = theme.muted.copy(alpha = 0.18f)
        val dash = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 6.dp.toPx()))
        // Draws lines at one, two and three quarters of the plot height, independent of the data
        // values.
        for (i in 1 until 4) {
            val y = padT + h * i / 4f
            drawLine(gridColor, Offset(padL, y), Offset(padL + w, y), strokeWidth = 1.dp.toPx(), pathEffect = dash)
        }

        var first: Float
        var last: Float
        val n: Int
        val step: Float

        if (cv.isNotEmpty()) {
            // ---------- candlestick (биржевой японский стиль) ----------
            n = baseCount
            // With a single point the step is the full width, which avoids dividing by zero.
            step = if (n > 1) w / (n - 1) else w
            first = cv.first().open
            last = cv.last().close
            // A body takes 62% of a per-candle slot, but never less than 2 dp; e.g. w 300 and n 10
            // gives 18.6 px.
            val bodyW = maxOf(2.dp.toPx(), w / n * 0.62f)
            cv.forEachIndexed { i, c ->
                // candles spread across the full width
                val x = padL + if (n > 1) w * i / (n - 1) else w / 2f
                val bull = c.close >= c.open
                val col = if (bull) UP else DOWN
                // newly arriving candle fades in; live (last) one breathes
                val isNewest = i >= fromCandles.size
                val baseA = if (isNewest) t else 1f
                // The last candle's opacity follows the pulse, ranging from 0.74 to 1.
                val a = baseA * (if (i == cv.lastIndex) 0.6f + 0.4f * nowA else 1f)
                // wick
                drawLine(
                    col.copy(alpha = a),
                    Offset(x, yOf(c.high)), Offset(x, yOf(c.low)),
                    strokeWidth = 1.4f.dp.toPx(),
                )
                // body (a flat doji = a 1.5dp line)
                val top = yOf(maxOf(c.open, c.close))
                // Body height has a 1.5 dp floor so a candle whose open equals its close still
                // shows.
                val bot = yOf(minOf(c.open, c.close))
                drawRect(
                    col.copy(alpha = a),
                    Offset(x - bodyW / 2f, top),
                    Size(bodyW, maxOf(1.5f.dp.toPx(), bot - top)),
                )
            }
        } else {
            n = v.size
            step = if (n > 1) w / (n - 1) else w
            first = v.first()
            last = v.last()
            val color = node.color ?: theme.accent

            when (node.kind) {
                "bars" -> {
                    // Each bar gets a slot of w / n and fills 64% of it, centred at (i + 0.5)
                    // slots; e.g. w 200, n 4 gives centres 25, 75, 125, 175 past padL.
                    val barW = (w / n) * 0.64f
                    v.forEachIndexed { i, value ->
                        val x = padL + w * (i + 0.5f) / n
                        val top = yOf(maxOf(value, 0f))
                        val bot = yOf(minOf(value, 0f))
                        val brush = Brush.verticalGradient(
                            listOf(color, color.copy(alpha = 0.35f)),
                            startY = top, endY = bot,
                        )
                        // The height floor of 1 px keeps a zero bar visible as a thin mark.
                        drawRoundRect(
                            brush,
                            topLeft = Offset(x - barW / 2f, top),
                            size = Size(barW, maxOf(1f, (bot - top))),
                            cornerRadius = CornerRadius(3.dp.toPx()),
                        )
                    }
                }
                else -> {
                    // line smoothed with cubicTo through midpoints
                    val linePath = Path()
                    // Points are spaced evenly, so the first is at padL and the last at padL + w.
                    v.forEachIndexed { i, value ->
                        val x = padL + step * i
                        val y = yOf(value)
                        if (i == 0) {
                            linePath.moveTo(x, y)
                        } else {
                            val px = padL + step * (i - 1)
                            val py = yOf(v[i - 1])
                            val mx = (px + x) / 2f
                            // Both control points sit at the midpoint x, one at the previous y and
                            // one at the current y, so the curve leaves and reaches each point
                            // flat and stays between the two y values.
                            linePath.cubicTo(mx, py, mx, y, x, y)
                        }
                    }
                    if (node.kind == "area") {
                        // Closes the curve down to the bottom of the plot area, not to a zero
                        // line, so the fill covers everything under the line.
                        val area = Path().apply {
                            addPath(linePath)
                            lineTo(padL + step * (n - 1), padT + h)
                            lineTo(padL, padT + h)
                            close()
                        }
                        drawPath(
                            area,
                            Brush.verticalGradient(
                                listOf(color.copy(alpha = 0.35f), Color.Transparent),
                                startY = padT, endY = padT + h,
                            ),
                        )
                    }
                    drawPath(linePath, color, style = Stroke(width = 2.2f.dp.toPx()))
                    // pulsing "now" dot on the last point
                    val lx = padL + step * (n - 1)
                    // The dot marks the last interpolated value, so it slides along during the
                    // morph; its halo grows and fades with the pulse.
                    val ly = yOf(v.last())
                    drawCircle(color.copy(alpha = 0.25f * nowA), radius = 9.dp.toPx() * nowA, center = Offset(lx, ly))
                    drawCircle(color, radius = 3.dp.toPx(), center = Offset(lx, ly))
                }
            }
        }

        // ---------- horizontal guide at the last value + value label (price tag) ----------
        val trend = if (last >= first) UP else DOWN
        // Kept 6 dp inside the plot so the tag centred on it does not leave the chart at the
        // extremes.
        val yNow = yOf(last).coerceIn(padT + 6.dp.toPx(), padT + h - 6.dp.toPx())
        drawLine(trend.copy(alpha = 0.5f), Offset(padL, yNow), Offset(padL + w, yNow), strokeWidth = 1.dp.toPx(), pathEffect = dash)
        // The tag text is the last value, which is the last close for candles and the last point
        // otherwise, and its colour shows the trend.
        val tag = measurer.measure(
            formatValue(last),
            TextStyle(color = Color(0xFF071521), fontSize = 10.sp, fontWeight = FontWeight.Bold),
        )
        // The rounded box has 4 dp of padding on each side and 2 dp above and below the text,
        // placed 4 dp right of the plot.
        drawRoundRect(
            trend,
            topLeft = Offset(padL + w + 4.dp.toPx(), yNow - tag.size.height / 2f - 2.dp.toPx()),
            size = Size(tag.size.width + 8.dp.toPx(), tag.size.height + 4.dp.toPx()),
            cornerRadius = CornerRadius(4.dp.toPx()),
        )
        drawText(tag, topLeft = Offset(padL + w + 8.dp.toPx(), yNow - tag.size.height / 2f))

        // ---------- X labels (sparse) ----------
        if (node.labels.isNotEmpty()) {
            // About six labels are shown at most; e.g. 20 labels give every = 3, drawing indices
            // 0, 3, 6 up to 18.
            val every = maxOf(1, node.labels.size / 6)
            node.labels.forEachIndexed { i, label ->
                if (i % every != 0) return@forEachIndexed
                // Labels are spread from the left edge to the right edge of the plot by label
                // count, independently of the series length.
                val x = padL + w * i / maxOf(1, node.labels.size - 1)
                val tl = measurer.measure(label, TextStyle(color = theme.muted, fontSize = 9.sp))
                drawText(tl, topLeft = Offset(x - tl.size.width / 2f, size.height - tl.size.height - 2.dp.toPx()))
            }
        }
    }
}

/**
 * Shows the quotes as a horizontally scrolling row with 8 dp gaps.
 */
@Composable
internal fun BotUiTickerView(node: BotUiNode.Ticker, theme: BotUiTheme) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Items are keyed by symbol, so each symbol must be unique in the list; LazyRow rejects
        // duplicate keys.
        items(node.items, key = { it.symbol }) { quote ->
            BotUiTickerItem(quote, theme)
        }
    }
}

/** "73 470" for big numbers, tenths/hundredths for small ones — not like raw float. */
fun formatValue(value: Float): String =
    when {
        // With ',' as the grouping separator, 73470.4 formats as "73,470" and becomes "73 470";
        // the final replace turns the decimal point of smaller values into a comma.
        abs(value) >= 1000f -> "%,.0f".format(value).replace(',', ' ')
        // Values from 100 to under 1000 keep one decimal, e.g. 150.25 gives "150,3"; smaller ones
        // keep two, e.g. 1.5 gives "1,50".
        abs(value) >= 100f -> "%.1f".format(value)
        else -> "%.2f".format(value)
    }.replace('.', ',')
