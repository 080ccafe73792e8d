package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

// Orders events newest first.
class RelayClientSearchComparator : Comparator<Event> { override fun compare(a: Event, b: Event): Int = b.createdAt.compareTo(a.createdAt) }
