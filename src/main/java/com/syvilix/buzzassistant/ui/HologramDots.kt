/*
 * Yields a looping progress value for the dots from an infinite transition.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Climbs evenly from 0 to 1 across 1800 ms and then restarts at 0 rather than running backward.
 */
private val HologramDots: @Composable (InfiniteTransition) -> State<Float> = { t ->
    t.animateFloat(0f, 1f, infiniteRepeatable(tween(1800, easing = LinearEasing)), "dots")
}
