/*
 * Sorts inactive team graph edges ahead of active ones.
 */
package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.TeamGraph
import kotlin.comparisons.compareValues

class ActiveEdgesLast : Comparator<TeamGraph.Edge> {
    /**
     * Boolean false sorts before true, so active 0 against active 3 compares negative.
     */
    override fun compare(
        a: TeamGraph.Edge,
        b: TeamGraph.Edge,
    ): Int = compareValues(a.active > 0, b.active > 0)
}
