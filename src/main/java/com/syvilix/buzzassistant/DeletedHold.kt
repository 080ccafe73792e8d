package com.syvilix.buzzassistant

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps recently deleted agents out of the roster for [holdMs], so a stale roster can't bring a
 * deleted row back before the deletion shows up everywhere.
 */
class DeletedHold(private val holdMs: Long = HOLD_MS) {
    companion object { const val HOLD_MS = 60_000L }

    private val at = ConcurrentHashMap<String, Long>()

    fun add(pubkey: String, now: Long) {
        at[pubkey] = now
    }

    fun apply(r: HostRoster, now: Long): HostRoster {
        var out = r
        // Iterates over a snapshot so entries can be removed during the loop.
        for ((pk, t) in at.entries.toList()) {
            // An entry older than holdMs is dropped, whatever the roster says; with the default, a
            // deletion at 0 is still held at 60000 and dropped at 60001.
            if (now - t > holdMs) { at.remove(pk); continue }
            // Stop holding once a known roster no longer lists the agent; an unknown (`null`)
            // roster keeps the hold.
            if (r.agents == null || pk in r.agents) out = out.without(pk) else at.remove(pk)
        }
        return out
    }
}
