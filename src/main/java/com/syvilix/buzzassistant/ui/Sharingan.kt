package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.syvilix.buzzassistant.Company

// Fixed mangekyō colours.
private val BLACK = Color(0xFF000000)
private val RED = Color(0xFFBB0000)
private val DARK_RED = Color(0xFF960000)

/**
 * The mangekyō eye. Gated on [Company.office]: when that is off, the plain
 * eye is drawn instead.
 *
 * The rotation runs through [drift]; with [spin] set to `false` it is held.
 */
@Composable
fun SharinganEye(
    size: Dp = 14.dp,
    modifier: Modifier = Modifier,
    spin: Boolean = true,
) {
    // When office is off, the plain eye is drawn and the spin animation is never started.
    if (!Company.current.office) {
        PlainEye(size, modifier)
        return
    }
    val turn by drift("sharingan", !spin, 0f) { t ->
        t.animateFloat(0f, 360f, infiniteRepeatable(tween(8000, easing = LinearEasing)), label = "turn")
    }
    Canvas(modifier.size(size)) {
        rotate(turn, pivot = center) { mangekyo() }
    }
}

@Composable
private fun PlainEye(size: Dp, modifier: Modifier) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        val ink = Color(0xFF5B57D6)
        val lid = Path().apply {
            moveTo(w * 0.06f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 0.08f, w * 0.94f, h * 0.5f)
            quadraticTo(w * 0.5f, h * 0.92f, w * 0.06f, h * 0.5f)
            close()
        }
        drawPath(lid, ink, style = Stroke(width = w * 0.1f))
        drawCircle(ink, radius = w * 0.17f, center = Offset(w / 2, h / 2))
    }
}

/**
 * The mangekyō drawn in 960-unit artwork coordinates, scaled to the canvas:
 * a black disc with three red blades, a dark-red hub, three black arms and a
 * black-and-dark-red centre.
 */
private fun DrawScope.mangekyo() {
    // Scale from the 960-unit artwork square to the smaller canvas side, so the figure stays round
    // on a non-square canvas; a 96px canvas gives k = 0.1.
    val k = size.minDimension / 960f
    val c = Offset(size.width / 2, size.height / 2)
    // Maps an artwork point to the canvas, with artwork (480, 480) landing on the canvas centre.
    fun p(x: Float, y: Float) = Offset(c.x + (x - 480f) * k, c.y + (y - 480f) * k)
    // Rotates a canvas point about the centre by deg degrees, clockwise on screen because y grows
    // downward.
    fun turned(o: Offset, deg: Float): Offset {
        val r = Math.toRadians(deg.toDouble())
        val dx = o.x - c.x
        val dy = o.y - c.y
        return Offset(
            c.x + (dx * kotlin.math.cos(r) - dy * kotlin.math.sin(r)).toFloat(),
            c.y + (dx * kotlin.math.sin(r) + dy * kotlin.math.cos(r)).toFloat(),
        )
    }

    // Three blades, each one shape rotated: filled red, then outlined in black.
    drawCircle(BLACK, radius = 480f * k, center = c)
    // Each blade is a lens from top to bottom of the disc, so turning it by 0, 60 and 120 degrees
    // gives six points spaced evenly around the rim.
    val blades = listOf(0f, 60f, 120f).map { deg ->
        Path().apply {
            val top = turned(p(480f, 28f), deg)
            val bottom = turned(p(480f, 932f), deg)
            moveTo(top.x, top.y)
            turned(p(800f, 480f), deg).let { quadraticTo(it.x, it.y, bottom.x, bottom.y) }
            turned(p(160f, 480f), deg).let { quadraticTo(it.x, it.y, top.x, top.y) }
            close()
        }
    }
    // All fills go down before any outline, so no blade's red covers a neighbour's black edge.
    blades.forEach { drawPath(it, RED) }
    blades.forEach { drawPath(it, BLACK, style = Stroke(width = 16f * k)) }

    // Dark-red hub, with the blade outlines drawn again over it.
    drawCircle(DARK_RED, radius = 165f * k, center = c)
    // The hub disc covers the inner part of the outlines drawn just before it, so they are stroked
    // again on top.
    blades.forEach { drawPath(it, BLACK, style = Stroke(width = 16f * k)) }

    // Three black arms reaching out from the centre.
    for (deg in listOf(0f, 120f, 240f)) {
        val arm = Path().apply {
            val tip = turned(p(480f, 830f), deg)
            val l = turned(p(410f, 470f), deg)
            val r = turned(p(550f, 470f), deg)
            moveTo(l.x, l.y)
            turned(p(440f, 650f), deg).let { quadraticTo(it.x, it.y, tip.x, tip.y) }
            turned(p(520f, 650f), deg).let { quadraticTo(it.x, it.y, r.x, r.y) }
            close()
        }
        drawPath(arm, BLACK)
    }
    // Drawn after the arms so their inner ends merge into one black centre.
    drawCircle(BLACK, radius = 135f * k, center = c)
    drawCircle(DARK_RED, radius = 64f * k, center = c)
}
