/*
 * Springs the passed scale back to full size, suspending until it comes to rest.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// spring (damping 0.22 / stiffness 200) -> 1.0
suspend fun releaseScale(scaleX: Animatable<Float, AnimationVector1D>) {
    // Low damping and low stiffness make a slow return that bounces visibly past 1.0.
    scaleX.animateTo(1f, spring(dampingRatio = 0.22f, stiffness = 200f))
}
