/*
 * Sorts events by descending createdAt, comparing b to a so larger values come first.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

import java.util.Comparator

import kotlin.comparisons.compareValues

class KageHostApiResolveCreatedAt<T> : Comparator<Event> {
    override fun compare(a: Event, b: Event) = compareValues(b.createdAt, a.createdAt)
}
