package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A glass surface with [radius] corners in the current style's [GlassLook]: shadow, tint, a sheen
 * fading down from the top and a rim lit from above. Styles without glass get nothing, so callers
 * may put it on unconditionally.
 */
fun Modifier.glassPane(radius: Dp): Modifier = composed {
    // With no glass look, the bare Modifier is returned: no shadow, clip or border.
    val look = LocalUiStyle.current.glassLook ?: return@composed Modifier
    // One shape serves the shadow, the clip and the border, so all three share the same corners.
    val shape = RoundedCornerShape(radius)
    // The shadow comes before the clip, or it would be cut off. The border comes last, so it draws
    // over both fills.
    Modifier
        .shadow(12.dp, shape, ambientColor = look.shadow, spotColor = look.shadow)
        .clip(shape)
        // A blurring style lets the backdrop through the tint; a solid one covers it.
        .background(if (look.blur) look.tint else look.plain)
        .background(Brush.verticalGradient(listOf(look.sheen, Color.Transparent)))
        .border(1.dp, Brush.verticalGradient(listOf(look.rimTop, look.rimBottom)), shape)
}
