/*
 * Orders events ascending by createdAt, so older events sort first.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

internal class ByCreatedAt : Comparator<Event> {
    override fun compare(a: Event, b: Event): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}
