/*
 * Suspends while the value swings three times between 1.5 and -1.5, taking 800 ms each way.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.tween

internal suspend fun bobNinjaPill(bobbing: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    repeat(3) {
        bobbing.animateTo(1.5f, tween(durationMillis = 800))
        bobbing.animateTo(-1.5f, tween(durationMillis = 800))
    }
    // Then brings it back to rest at 0.
    bobbing.animateTo(0f, tween(durationMillis = 400))
}
