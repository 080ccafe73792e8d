/*
 * Orders task rows by their state's enum declaration order.
 */
package com.syvilix.buzzassistant

import kotlin.comparisons.compareValues

class TaskRowStateComparator : Comparator<TaskBoard.Row> {
    override fun compare(a: TaskBoard.Row, b: TaskBoard.Row): Int = compareValues(a.state.ordinal, b.state.ordinal)
}
