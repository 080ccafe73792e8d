package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/** Runs 0→1 linearly, restarting on each loop. */
@Composable
private fun ShiftAnimator(t: InfiniteTransition) = t.animateFloat(
    0f, 1f,
    infiniteRepeatable(tween(6000, easing = LinearEasing)), label = "shift",
)
