package su.garrotec.desktop

import androidx.compose.ui.graphics.Color

/**
 * Общий неоновый знак: цвета и контуры.
 */
object NeonMark {
    /** Фон знака. */
    val BG = listOf(Color(0xFF141234), Color(0xFF24104A), Color(0xFF0A1E3C))

    /** Цвета градиента «L». */
    val LETTER = listOf(Color(0xFF00E5FF), Color(0xFF9650FF), Color(0xFFFF5CC8))

    /** Стопы градиента «L». */
    val LETTER_STOPS = floatArrayOf(0f, 0.55f, 1f)

    /** «L»: вертикаль + основание. */
    val L = listOf(40.6f to 42f, 40.6f to 69.2f, 60.8f to 69.2f)
    /** Ширина штриха «L». */
    const val L_WIDTH = 9.1f

    /** «★»: 4-конечная звезда. */
    val STAR = listOf(
        62.8f to 34.8f, 64.285f to 42.415f, 71.9f to 43.9f, 64.285f to 45.385f,
        62.8f to 53f, 61.315f to 45.385f, 53.7f to 43.9f, 61.315f to 42.415f,
    )
}
