/*
 * Orders live turns by startedAt, earliest first.
 */
package com.syvilix.buzzassistant

import kotlin.comparisons.compareValues

class LiveTurnStartComparator : Comparator<LiveTurn> {
    /**
     * Equal starts compare equal.
     */
    override fun compare(a: LiveTurn, b: LiveTurn): Int = compareValues(a.startedAt, b.startedAt)
}
