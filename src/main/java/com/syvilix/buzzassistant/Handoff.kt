package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** A handed-off event. [root] is its thread root, or the event itself when it has none. */
data class Handoff(val ev: Event, val from: String, val to: List<String>) {
    /**
     * Falls back to the event's own id when threadRoot finds no root.
     */
    val root: String get() = threadRoot(ev) ?: ev.id
}
