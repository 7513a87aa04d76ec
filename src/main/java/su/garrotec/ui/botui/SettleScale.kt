/*
 * Springs the passed scale back to full size quickly, suspending until it comes to rest.
 */
package su.garrotec.ui.botui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// spring (damping 0.35 / stiffness 1500) -> 1.0
suspend fun settleScale(scaleX: Animatable<Float, AnimationVector1D>) {
    // High stiffness with 0.35 damping gives a short settle with only a small bounce.
    scaleX.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 1500f))
}
