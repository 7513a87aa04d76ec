/*
 * Plays the entrance once the first frame has passed: focus is taken first, then progress animates
 * to 1.
 */
package su.garrotec.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Ждём первый кадр, затем берём фокус и запускаем анимацию появления.
 */
internal suspend fun playFocusAnimation(
    focus: FocusRequester,
    progress: Animatable<Float, AnimationVector1D>
) {
    // Waits one frame so the focus target is attached before requestFocus runs.
    withFrameNanos {}
    focus.requestFocus()
    // Suspends for 220 ms with an ease-out curve.
    progress.animateTo(
        1f,
        tween(220, easing = FastOutSlowInEasing)
    )
}
