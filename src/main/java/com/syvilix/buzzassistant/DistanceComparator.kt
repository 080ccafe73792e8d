/*
 * Sorts points by straight-line distance from a fixed origin, nearest first.
 */
package com.syvilix.buzzassistant

import kotlin.comparisons.compareValues
import kotlin.math.hypot

/** 按到 origin 的直线距离排,近在前。 */
class DistanceComparator(private val origin: OfficeIso.Pt) : Comparator<OfficeIso.Pt> {
    override fun compare(a: OfficeIso.Pt, b: OfficeIso.Pt): Int {
        val da = hypot(a.x - origin.x, a.y - origin.y)
        val db = hypot(b.x - origin.x, b.y - origin.y)
        // From origin (0,0), (3,4) at 5 sorts before (6,8) at 10.
        return compareValues(da, db)
    }
}
