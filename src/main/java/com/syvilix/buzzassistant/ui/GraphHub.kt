package com.syvilix.buzzassistant.ui

import androidx.compose.ui.geometry.Rect

/** Elliptical orbit geometry for the config hub. [baseY] defaults to [cy]. */
class GraphHub(
    val cx: Float,
    val cy: Float,
    val rx: Float,
    val ry: Float,
    val lx: Float,
    val ly: Float,
    val lr: Float,
    /** Rects to keep clear of. */
    val avoid: List<Rect> = emptyList(),
    val lift: Float = 0f,
    val baseY: Float = cy,
)
