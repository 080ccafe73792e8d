/*
 * Sorts hosts by descending online(now) for one fixed now, so larger results sort first.
 */
package com.syvilix.buzzassistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiByLikeliestOnline<T>(private val now: Long) : Comparator<HostStatus> {
    override fun compare(a: HostStatus, b: HostStatus) = compareValues(b.online(now), a.online(now))
}
