/*
 * Yields a breathing glow value from an infinite transition.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Goes from 0.25 up to 0.9 over 900 ms and back down, for an 1800 ms round trip.
 */
private val HologramGlow: @Composable (InfiniteTransition) -> State<Float> = { t ->
    t.animateFloat(0.25f, 0.9f, infiniteRepeatable(tween(900), RepeatMode.Reverse), "glow")
}
