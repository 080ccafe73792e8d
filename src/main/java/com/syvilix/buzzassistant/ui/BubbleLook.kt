package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Resolved look of a bubble: its fill, an optional border and glow, and the text color. */
data class BubbleLook private constructor(
    val fill: Brush,
    val border: Color?,
    val glow: Color?,
    val text: Color,
)
