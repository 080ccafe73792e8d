package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The brand's fill (the owner's avatar, the lock screen): dark enough for white text on it. */
val brandGradient: Brush = Brush.linearGradient(listOf(Color(0xFF5B57D6), Color(0xFF2F80C8)))
