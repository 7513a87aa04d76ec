/*
 * Suspends while the passed scale grows beyond full size to an overshoot peak.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// tween 110ms -> 1.18
suspend fun overshootScale(scaleX: Animatable<Float, AnimationVector1D>) {
    // Returns once the peak is reached, or throws if another animation on scaleX cancels it.
    scaleX.animateTo(1.18f, tween(110))
}
