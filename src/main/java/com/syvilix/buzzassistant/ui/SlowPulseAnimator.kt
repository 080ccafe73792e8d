/*
 * Drives a float easing 0→1→0 forever on the caller's infinite transition.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Reverse mode makes each 13 s leg alternate direction, so one full cycle takes 26 s.
 */
@Composable
private fun SlowPulseAnimator(t: InfiniteTransition) = t.animateFloat(
    0f, 1f,
    infiniteRepeatable(tween(13000), RepeatMode.Reverse), label = "b",
)
