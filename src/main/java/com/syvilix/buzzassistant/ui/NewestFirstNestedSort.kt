/*
 * Sorts job pairs so the most recently created event comes first.
 */
package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.Job
import kotlin.comparisons.compareValues

/** Newest first by event creation time. */
class NewestFirstNestedSort : Comparator<Pair<String, Job>> {
    /**
     * Passing b before a reverses the natural order, and the string half plays no part.
     */
    override fun compare(
        a: Pair<String, Job>,
        b: Pair<String, Job>,
    ): Int = compareValues(b.second.ev.createdAt, a.second.ev.createdAt)
}
