package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Color

/** The colours of one page look. */
private class PageLook(
    val text: Color,
    val muted: Color,
    val chosen: Color,
    val askFill: Color,
    val askTitle: Color,
)
