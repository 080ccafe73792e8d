/*
 * Orders events by createdAt ascending, so the newest compares greatest.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

class KagePermsLatestComparator : Comparator<Event> {
        override fun compare(a: Event, b: Event): Int = compareValues(a.createdAt, b.createdAt)
    }
