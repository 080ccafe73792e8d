/*
 * Keeps one pinned pubkey per relay string in a process-wide concurrent map.
 */
package com.syvilix.buzzassistant.ui

import java.util.concurrent.ConcurrentHashMap

/** Pinned pubkey per relay. */
object HostPicks {
    private val relayPubkeys = ConcurrentHashMap<String, String>()
    fun get(relayHttp: String): String? = relayPubkeys[relayHttp]
    /**
     * A later call for the same relay overwrites the earlier pick.
     */
    fun set(relayHttp: String, pubkey: String) { relayPubkeys[relayHttp] = pubkey }
}
