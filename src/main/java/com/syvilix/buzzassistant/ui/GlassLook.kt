/*
 * Groups a glass surface's tint, plain color, rim pair, sheen and shadow; blur defaults on.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Color

data class GlassLook(
    val tint: Color,
    val plain: Color,
    val rimTop: Color,
    val rimBottom: Color,
    val sheen: Color,
    val shadow: Color,
    val blur: Boolean = true,
)
