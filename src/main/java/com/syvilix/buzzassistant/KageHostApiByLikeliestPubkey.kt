/*
 * Orders hosts by the wrapped comparator, and on a tie sorts them by ascending pubkey instead.
 */
package com.syvilix.buzzassistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiByLikeliestPubkey<T>(private val previous: Comparator<HostStatus>) : Comparator<HostStatus> {
    override fun compare(a: HostStatus, b: HostStatus): Int {
        val comparison = previous.compare(a, b)
        return if (comparison != 0) comparison else compareValues(a.pubkey, b.pubkey)
    }
}
