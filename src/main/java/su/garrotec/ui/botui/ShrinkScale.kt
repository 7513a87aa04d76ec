/*
 * Squeezes the passed scale below full size, suspending until the tween ends.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun shrinkScale(scaleX: Animatable<Float, AnimationVector1D>) {
    // Starting this cancels any animation already running on scaleX.
    scaleX.animateTo(0.88f, tween(90))
}
