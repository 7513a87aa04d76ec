package su.garrotec.desktop

/**
 * Вид подсказки-стрелки:
 *
 *  - [grow] — множитель размера, 1 — обычный размер.
 *  - [glow] — сила свечения, 0 — без свечения.
 *  - [Still] — состояние покоя: обычный размер, без свечения.
 */
data class ArrowHint(val grow: Float, val glow: Float) {
    companion object {
        /**
         * Data class equality, so any hint with grow 1 and glow 0 compares == to Still.
         */
        val Still = ArrowHint(grow = 1f, glow = 0f)
    }
}
