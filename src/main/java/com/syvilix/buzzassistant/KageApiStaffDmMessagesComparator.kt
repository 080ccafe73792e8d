/*
 * Orders events by createdAt ascending, so equal timestamps compare as equal.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** Oldest first. */
class KageApiStaffDmMessagesComparator : kotlin.Comparator<Event> {
    override fun compare(a: Event, b: Event) =
        compareValues(a.createdAt, b.createdAt)
}
