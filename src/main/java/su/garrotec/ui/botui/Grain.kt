package su.garrotec.ui.botui

import androidx.compose.ui.graphics.Color

/**
 * Одно зерно анимации: положение, цвет, размер, задержка и скорость.
 */
private class Grain(
    val x: Float, val y: Float, val color: Color, val blank: Boolean,
    val size: Float, val delay: Float, val vx: Float, val vy: Float,
)
