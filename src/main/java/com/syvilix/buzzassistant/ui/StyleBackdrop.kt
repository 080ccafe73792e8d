package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Paints the style's [Backdrop] behind a glass pane. No backdrop art exists, so each kind is one
 * plain gradient in the style's own colours, different enough to tell the kinds apart.
 */
@Composable
fun StyleBackdrop(ui: UiStyle) {
    // A style without its own scheme takes the current theme's colours.
    val c = ui.scheme ?: MaterialTheme.colorScheme
    val brush = when (ui.backdrop) {
        // NONE returns before any Box, so nothing is painted behind the pane.
        Backdrop.NONE -> return
        Backdrop.GRID -> Brush.verticalGradient(listOf(c.background, c.surfaceVariant))
        Backdrop.AURORA -> Brush.linearGradient(listOf(c.primary.copy(alpha = 0.45f), c.background, c.tertiary.copy(alpha = 0.45f)))
        Backdrop.RADAR -> Brush.radialGradient(listOf(c.primary.copy(alpha = 0.35f), c.background))
        // The pearl kinds use fixed colours, and the glow kinds fix only their edge colour. These
        // keep the same base under any scheme.
        Backdrop.PEARL -> Brush.linearGradient(listOf(Color(0xFFF7F4EF), Color(0xFFE6E9F2)))
        Backdrop.PEARL_DARK -> Brush.linearGradient(listOf(Color(0xFF2A2B31), Color(0xFF17181C)))
        Backdrop.GLOW -> Brush.radialGradient(listOf(c.secondary.copy(alpha = 0.4f), Color(0xFFF4F4F8)))
        Backdrop.GLOW_DARK -> Brush.radialGradient(listOf(c.secondary.copy(alpha = 0.4f), Color(0xFF101014)))
    }
    Box(Modifier.fillMaxSize().background(brush))
}
