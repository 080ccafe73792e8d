package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** A direct-message conversation: its id, the other participants and its messages. */
data class DmRow(val id: String, val others: List<String>, val messages: List<Event>)
