package com.syvilix.desktop

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** The busy-ring arc spin: a full linear turn every 1.6 s, repeating forever. */
@Composable
fun BusyRingTurn(t: InfiniteTransition): State<Float> = t.animateFloat(
    0f, 360f,
    infiniteRepeatable(tween(1600, easing = LinearEasing)),
    "turn",
)
