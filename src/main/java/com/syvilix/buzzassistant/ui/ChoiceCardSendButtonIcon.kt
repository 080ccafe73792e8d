package com.syvilix.buzzassistant.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The choice card's send arrow: in the primary colour once the answer is ready, faded before. */
@Composable
internal fun ChoiceCardSendButtonIcon(ready: Boolean, scheme: ColorScheme) {
    // 0.38 is the Material disabled-content alpha, so the arrow reads as not yet usable.
    Icon(LineIcons.Send, null, tint = if (ready) scheme.primary else scheme.onSurface.copy(alpha = 0.38f))
}
