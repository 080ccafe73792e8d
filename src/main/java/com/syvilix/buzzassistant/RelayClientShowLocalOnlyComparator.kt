package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

// Orders events oldest first.
class RelayClientShowLocalOnlyComparator : Comparator<Event> { override fun compare(a: Event, b: Event): Int = a.createdAt.compareTo(b.createdAt) }
