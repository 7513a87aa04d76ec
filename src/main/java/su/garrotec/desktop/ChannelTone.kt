package su.garrotec.desktop

import androidx.compose.ui.graphics.Color

/** Визуальная палитра одного канала: мир, герой, карточки, акцент и реакции. */
internal data class ChannelTone(
    val worldBg: Color,
    val heroTop: Color,
    val heroBottom: Color,
    val cardBg: Color,
    val accent: Color,
    val accentBright: Color,
    val reactionBg: Color,
)
