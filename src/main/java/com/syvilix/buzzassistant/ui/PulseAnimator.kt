package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/** Eases the value 0→1→0 forever. */
@Composable
private fun PulseAnimator(t: InfiniteTransition) = t.animateFloat(
    0f, 1f,
    infiniteRepeatable(tween(9000), RepeatMode.Reverse), label = "a",
)
