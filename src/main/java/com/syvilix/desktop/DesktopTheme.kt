package com.syvilix.desktop

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.syvilix.buzzassistant.ui.AppPalette
import com.syvilix.buzzassistant.ui.Appearance
import com.syvilix.buzzassistant.ui.Backdrop
import com.syvilix.buzzassistant.ui.GlassLook
import com.syvilix.buzzassistant.ui.LocalUiStyle
import com.syvilix.buzzassistant.ui.UiStyle
import com.syvilix.buzzassistant.zhEn

/** The colour themes the settings offer; the first is the default. */
val PALETTES: List<AppPalette>
    get() = listOf(
        AppPalette("default", zhEn("靛蓝", "Indigo"), Color(0xFF4F46E5), Color(0xFF7C3AED)),
        AppPalette("ocean", zhEn("海洋", "Ocean"), Color(0xFF0284C7), Color(0xFF0D9488)),
        AppPalette("rose", zhEn("玫瑰", "Rose"), Color(0xFFE11D48), Color(0xFFEA580C)),
        AppPalette("forest", zhEn("森林", "Forest"), Color(0xFF15803D), Color(0xFF65A30D)),
    )

/** The looks the settings offer: plain solid surfaces, or frosted glass over a backdrop. */
val STYLES: List<UiStyle>
    get() = listOf(
        UiStyle("default", "简洁", null, null, null, null, 10.dp, false, Backdrop.NONE, "输入消息…", null,
            enName = "Plain", enPlaceholder = "Type a message…"),
        UiStyle("glass", "玻璃", null, null, null, null, 22.dp, false, Backdrop.AURORA, "输入消息…", null,
            glassLook = GlassLook(Color.White.copy(alpha = 0.55f), Color.White.copy(alpha = 0.85f), Color.White.copy(alpha = 0.7f),
                Color.Black.copy(alpha = 0.08f), Color.White.copy(alpha = 0.25f), Color.Black.copy(alpha = 0.18f), blur = false),
            enName = "Glass", enPlaceholder = "Type a message…"),
    )

/**
 * The app's theme: the palette [resolved] (an id of [PALETTES]) in light or dark as [appearance]
 * says, and the [style] (an id of [STYLES]) that the ui pieces read through LocalUiStyle. Unknown
 * ids fall back to the first entry. [transparent] leaves the background clear (a window drawn
 * over others); [showcase] draws a preview, which looks the same.
 */
@Composable
fun DesktopTheme(
    resolved: String, appearance: Appearance, style: String, showcase: Boolean = false,
    transparent: Boolean = false, content: @Composable () -> Unit,
) {
    val p = PALETTES.firstOrNull { it.id == resolved } ?: PALETTES[0]
    val ui = STYLES.firstOrNull { it.id == style } ?: STYLES[0]
    val dark = when (appearance) {
        Appearance.SYSTEM -> isSystemInDarkTheme()
        Appearance.LIGHT -> false
        Appearance.DARK, Appearance.BLACK -> true
    }
    // The palettes' colours are mid-tones, so text on them is white in light and dark alike.
    var scheme = if (dark) darkColorScheme(primary = p.a, onPrimary = Color.White, secondary = p.b, onSecondary = Color.White, tertiary = p.b)
    else lightColorScheme(primary = p.a, onPrimary = Color.White, secondary = p.b, onSecondary = Color.White, tertiary = p.b)
    if (appearance == Appearance.BLACK) scheme = scheme.copy(background = Color.Black, surface = Color.Black)
    if (transparent) scheme = scheme.copy(background = Color.Transparent)
    val colors = ui.scheme ?: scheme
    // Right-click menus are drawn in the theme's colours.
    val menu = ModernContextMenu(colors.surfaceContainerHigh, colors.onSurface, colors.surfaceVariant, colors.outlineVariant)
    CompositionLocalProvider(LocalUiStyle provides ui, LocalContextMenuRepresentation provides menu) {
        MaterialTheme(colorScheme = colors, content = content)
    }
}
