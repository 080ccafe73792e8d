package com.syvilix.buzzassistant.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.syvilix.buzzassistant.zhEn

/**
 * A complete visual style for the app, not just colours: the [backdrop] (what sits behind
 * everything), the colour scheme, and matching bubbles / brand / tabs / corners.
 *
 * Display texts are kept in Chinese and English; [name] and [placeholder] pick the one for the
 * current language. The English texts fall back to the Chinese ones when not given.
 */
data class UiStyle(
    val id: String,
    private val zhName: String,
    val scheme: ColorScheme?,
    val brand: Brush?,             // brand button / title gradient
    val other: BubbleLook?,
    val mine: BubbleLook?,
    val corner: Dp,
    val mono: Boolean,
    val backdrop: Backdrop,
    private val zhPlaceholder: String,
    val composerBorder: Color?,
    // --- 装饰组件（按风格注入，默认空）---
    val glassLook: GlassLook? = null,  // 玻璃拟物外观；null = 非玻璃风格
    // active/selected 高亮的 Brush；null = 无
    val tabOn: Brush? = null,
    val playful: Boolean = false,
    private val enName: String = zhName,
    private val enPlaceholder: String = zhPlaceholder,
) {
    /**
     * Re-evaluated on every read, so the name follows a language change without rebuilding the
     * style.
     */
    val name: String get() = zhEn(zhName, enName)
    val placeholder: String get() = zhEn(zhPlaceholder, enPlaceholder)

    /**
     * Glass styles are exactly those with a non-null glassLook; blurs and solid below split them
     * by its blur flag.
     */
    val glass: Boolean get() = glassLook != null
    val blurs: Boolean get() = glassLook?.blur ?: false
    /**
     * A non-glass style is neither blurring nor solid, so solid is not simply the negation of
     * blurs.
     */
    val solid: Boolean get() = glassLook?.let { !it.blur } ?: false
}
