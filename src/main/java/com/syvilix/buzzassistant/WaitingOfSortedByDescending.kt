package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** Newest event first. */
internal val WAITING_OF_ORDER: Comparator<Event> = compareByDescending { it.createdAt }
