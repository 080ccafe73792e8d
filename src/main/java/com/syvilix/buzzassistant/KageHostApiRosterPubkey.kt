/*
 * Sorts hosts by pubkey in ascending natural order, comparing a to b.
 */
package com.syvilix.buzzassistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiRosterPubkey<T> : Comparator<HostStatus> {
    override fun compare(a: HostStatus, b: HostStatus) = compareValues(a.pubkey, b.pubkey)
}
