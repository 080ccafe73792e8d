package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/** Ticks 0→360° on a loop. */
@Composable
private fun AngleAnimator(t: InfiniteTransition) = t.animateFloat(
    0f, 360f,
    infiniteRepeatable(tween(5000, easing = LinearEasing)), label = "angle",
)
