package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.dp

/**
 * The style in force for the composables below it; the theme provides the one the user picked.
 * Outside any theme the plain style stands: no glass, no backdrop.
 */
val LocalUiStyle = compositionLocalOf {
    // Every colour is null and the backdrop is NONE, so nothing here draws glass, but the 12 dp
    // corner and both placeholders still apply.
    UiStyle(
        id = "plain", zhName = "简洁", scheme = null, brand = null, other = null, mine = null,
        corner = 12.dp, mono = false, backdrop = Backdrop.NONE, zhPlaceholder = "输入消息",
        composerBorder = null, enName = "Plain", enPlaceholder = "Message",
    )
}
