package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Color

/** A named color theme with two colors, [a] and [b]. */
data class AppPalette(val id: String, val name: String, val a: Color, val b: Color)
