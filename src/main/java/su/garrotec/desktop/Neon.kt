package su.garrotec.desktop

import androidx.compose.ui.graphics.Color

/**
 * Неоновая палитра Garrotec.
 */
object Neon {
    // ── Акценты ──
    val Cyan = Color(0xFF00E5FF)
    val Violet = Color(0xFF9650FF)
    val Pink = Color(0xFFFF5CC8)
    val Online = Color(0xFF2EE59D)  // «онлайн» точка

    // ── Поверхности ──
    val SkyTop = Color(0xFF070A18)
    val SkyMid = Color(0xFF0A1022)
    val SkyBottom = Color(0xFF05070F)
    /**
     * The top byte is alpha: 0xB3 is about 70% opacity here, and 0xE6 about 90% for GlassStrong.
     */
    val Glass = Color(0xB30C1124)
    val GlassStrong = Color(0xE60A0F20)

    // ── Пузыри ──
    /** Свои. */
    val MineTop = Color(0xFF138592)
    val MineBottom = Color(0xFF0B5A6E)
    /** Чужие. */
    val PeerTop = Color(0xFF242A3E)
    val PeerBottom = Color(0xFF191D2D)

    /**
     * Alpha drops 0.55, 0.4, 0.18 across the three colours.
     */
    val Edge = listOf(Cyan.copy(alpha = 0.55f), Violet.copy(alpha = 0.4f), Cyan.copy(alpha = 0.18f))
}

/** Основной акцент: цвет по умолчанию, когда свой не задан. */
val accent: Color = Neon.Cyan
