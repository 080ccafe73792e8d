/*
 * Fills the draw area with a colored rounded square, then draws the glyph scaled to that same size
 * on top.
 */
package com.syvilix.desktop

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter

/** A rounded square in [color] with [glyph] drawn over it. */
internal class BadgePainter(
    private val color: Color,
    private val glyph: Painter,
) : Painter() {
    override val intrinsicSize = Size(256f, 256f)

    override fun DrawScope.onDraw() {
        // At the 256 intrinsic width the corner radius is 256 × 0.22 ≈ 56.
        drawRoundRect(color, cornerRadius = CornerRadius(size.width * 0.22f))
        with(glyph) { draw(size) }
    }
}
