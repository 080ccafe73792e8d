package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** How far the body sits below a top bar that it runs under; zero when the bar takes its own room. */
val LocalBarInset = compositionLocalOf<Dp> { 0.dp }
