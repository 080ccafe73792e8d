/*
 * Sorts event pairs newest first by createdAt, ignoring the second value.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

import kotlin.comparisons.compareValues

/** 新在前。 */
class WallRecencyComparator : Comparator<Pair<Event, *>> {
    /**
     * Passing b before a reverses ascending order.
     */
    override fun compare(a: Pair<Event, *>, b: Pair<Event, *>): Int = compareValues(b.first.createdAt, a.first.createdAt)
}
