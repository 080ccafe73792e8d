/*
 * Holds the selected host, the candidates and all known hosts. pick switches the selection by
 * pubkey, and getAllAgents merges agents across hosts, keeping the first agent for each pubkey.
 */
package com.syvilix.buzzassistant

data class HostLookup(
    val host: HostStatus?,
    val candidates: List<HostStatus>,
    val hosts: List<HostStatus> = listOfNotNull(host),
    val removed: List<HostStatus> = emptyList(),
) {
    fun pick(pubkey: String?): HostLookup {
        // If no host matches, the lookup is returned unchanged.
        val match = hosts.firstOrNull { it.pubkey == pubkey } ?: return this
        return copy(host = match)
    }

    fun getAllAgents(): List<HostAgent> = hosts.flatMap { it.agents }.distinctBy { it.pubkey }
}
