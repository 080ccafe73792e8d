package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Shifting rainbow: the hue phase runs from 0 to 1 over six seconds and
 * restarts, so the colors drift continuously.
 */
internal val RainbowShift: @Composable (InfiniteTransition) -> State<Float> = { t ->
    t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 6000, easing = LinearEasing)),
        label = "rainbow-shift",
    )
}
