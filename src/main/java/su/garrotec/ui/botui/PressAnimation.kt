package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** A quick press-in followed by a springy release back to full size. */
private suspend fun pressAnimation(press: Animatable<Float, AnimationVector1D>) {
    press.animateTo(0.93f, tween(80))
    // Damping below 1 is underdamped, so the release overshoots past full size before settling.
    press.animateTo(1f, spring(dampingRatio = 0.4f, stiffness = 1500f))
}
