/*
 * Builds a fixed set of line icons, each from one or more SVG path strings, as properties of a
 * singleton object. Every public property calls the private icon helper. That helper parses each
 * string with addPathNodes and adds it as a separate stroked path to one ImageVector. All paths
 * share the same black stroke, line width and round caps and joins.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Stroke-based line-art icons (24x24, round caps and joins), built as
 * ImageVectors from SVG path data.
 */
object LineIcons {
    private fun icon(name: String, vararg paths: String): ImageVector {
        // The viewport equals the 24dp size, so path coordinates map one-to-one to dp before any
        // scaling; for example, the point 12,12 is the centre.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Each string becomes its own path, drawn in argument order, so separate strokes need no
        // move command between them; with no strings the vector has no paths.
        paths.forEach { d ->
            b.addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }

    /**
     * These properties are initialised together when the object is first accessed, so every icon
     * is built at that moment.
     */
    val Chat = icon("Chat",
        "M5,4.5h14a2,2 0,0 1,2 2v8a2,2 0,0 1,-2 2h-8l-4,3.5v-3.5h-2a2,2 0,0 1,-2 -2v-8a2,2 0,0 1,2 -2z")

    val Mail = icon("Mail",
        "M4,5.5h16a1.5,1.5 0,0 1,1.5 1.5v10a1.5,1.5 0,0 1,-1.5 1.5h-16a1.5,1.5 0,0 1,-1.5 -1.5v-10a1.5,1.5 0,0 1,1.5 -1.5z",
        "M3,8l9,6l9,-6")

    val File = icon("File",
        "M7,3h7l5,5v11a2,2 0,0 1,-2 2h-10a2,2 0,0 1,-2 -2v-14a2,2 0,0 1,2 -2z",
        "M14,3v5h5",
        "M9,13h6",
        "M9,17h6")

    val Office = icon("Office",
        "M5,21v-16a1,1 0,0 1,1 -1h7a1,1 0,0 1,1 1v16",
        "M14,10h4a1,1 0,0 1,1 1v10",
        "M3,21h18",
        "M8,8h3",
        "M8,12h3",
        "M8,16h3")

    val Menu = icon("Menu",
        "M5,8h14",
        "M5,12h14",
        "M5,16h9")

    val People = icon("People",
        "M9,10m-3,0a3,3 0,1 1,6 0a3,3 0,1 1,-6 0",
        "M3.5,19a5.5,5.5 0,0 1,11 0",
        "M16,7.2a3,3 0,0 1,0 5.6",
        "M17.2,14.4a5.5,5.5 0,0 1,3.3 4.6")

    val ChevronDown = icon("ChevronDown",
        "M6,9.5l6,6l6,-6")

    val Back = icon("Back",
        "M14.5,5.5l-6.5,6.5l6.5,6.5")

    val Search = icon("Search",
        "M10.5,10.5m-6,0a6,6 0,1 1,12 0a6,6 0,1 1,-12 0",
        "M15,15l5,5")

    val Tasks = icon("Tasks",
        "M6,4h12a2,2 0,0 1,2 2v12a2,2 0,0 1,-2 2h-12a2,2 0,0 1,-2 -2v-12a2,2 0,0 1,2 -2z",
        "M8.5,12l2.5,2.5l4.5,-5")

    /** A paper plane pointing right: the send arrow. */
    val Send = icon("Send",
        "M4,4.5l16,7.5l-16,7.5l2.5,-7.5z", "M6.5,12h6")

    val Clock = icon("Clock",
        "M12,12m-8.5,0a8.5,8.5 0,1 1,17 0a8.5,8.5 0,1 1,-17 0",
        "M12,7v5l3,2")

    /**
     * Four separate corner strokes, one path string per corner.
     */
    val Fullscreen = icon("Fullscreen",
        "M4,9v-5h5", "M20,9v-5h-5", "M4,15v5h5", "M20,15v5h-5")

    val FullscreenExit = icon("FullscreenExit",
        "M9,4v5h-5", "M15,4v5h5", "M9,20v-5h-5", "M15,20v-5h5")
}
