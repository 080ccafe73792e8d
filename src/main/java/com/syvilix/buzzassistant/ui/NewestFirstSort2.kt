/*
 * Ranks job pairs with later-created events ahead of earlier ones.
 */
package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.Job
import kotlin.comparisons.compareValues

class NewestFirstSort2 : Comparator<Pair<String, Job>> {
    /**
     * Taking b's time first flips ascending order, and equal times compare as 0.
     */
    override fun compare(
        a: Pair<String, Job>,
        b: Pair<String, Job>,
    ): Int = compareValues(b.second.ev.createdAt, a.second.ev.createdAt)
}
