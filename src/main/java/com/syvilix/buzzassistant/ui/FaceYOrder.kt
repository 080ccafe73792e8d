/*
 * Orders keys by the vertical position of their mapped offsets, with the smallest y first.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.ui.geometry.Offset
import kotlin.comparisons.compareValues

class FaceYOrder(private val faceAt: Map<String, Offset>) : Comparator<String> {
    /**
     * Keys missing from faceAt count as y 0.
     */
    override fun compare(
        a: String,
        b: String,
    ): Int = compareValues(faceAt[a]?.y ?: 0f, faceAt[b]?.y ?: 0f)
}
