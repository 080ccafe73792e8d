/*
 * Sorts hosts with larger updated values ahead of smaller ones by comparing b to a.
 */
package com.syvilix.buzzassistant

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiRemovedHostsUpdated<T> : Comparator<HostStatus> {
    override fun compare(a: HostStatus, b: HostStatus) = compareValues(b.updated, a.updated)
}
