/*
 * Suspends while the value springs to 0 with a damping ratio below 1, so it overshoots before
 * settling.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.spring

internal suspend fun dropNinjaPill(drop: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    drop.animateTo(0f, spring(dampingRatio = 0.42f, stiffness = 380f))
}
