/*
 * Orders hosts by the wrapped comparator, and on a tie puts the higher updated value first, e.g.
 * 200 before 100.
 */
package com.syvilix.buzzassistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiByLikeliestUpdated<T>(private val previous: Comparator<HostStatus>) : Comparator<HostStatus> {
    override fun compare(a: HostStatus, b: HostStatus): Int {
        val comparison = previous.compare(a, b)
        return if (comparison != 0) comparison else compareValues(b.updated, a.updated)
    }
}
