package com.syvilix.buzzassistant

/**
 * The known host set plus the live agent set. [hosts] is every known host_name;
 * [agents] is the set of currently connected agents — `null` means the live field is
 * absent, so the roster shows unfiltered. [where] maps a connected node's bare pubkey
 * to its host_name. [pcs] carries each known host's last-seen stamp for its
 * online/offline marks. Plain data, no secrets.
 */
data class HostRoster(
    val hosts: Set<String>,
    val agents: Set<String>?,
    val where: Map<String, String> = emptyMap(),
    val pcs: Map<String, HostPc> = emptyMap(),
) {
    /**
     * The roster with one agent removed (immediate feedback after a removal; the next
     * read confirms).
     */
    fun without(pubkey: String): HostRoster =
        copy(agents = agents?.minus(pubkey), where = where - pubkey)

    /**
     * With all tries used, even a failing read waits the full five minutes before retrying.
     */
    companion object {
        /** Settled/passive cadence → one read per window. */
        const val READ_MS = 300_000L

        /** The quick-poll cadence (short-lived). */
        const val QUICK_MS = 15_000L

        /** Consecutive quick reads a single burst may spend before it stops. */
        const val QUICK_TRIES = 8

        /**
         * Next read delay: a quick poll while quick tries remain and either the read failed
         * or the host set is non-empty but no agent is located yet; otherwise the passive cadence.
         */
        fun nextReadMs(readOk: Boolean, r: HostRoster, quickUsed: Int): Long = if (
            quickUsed < QUICK_TRIES && (!readOk || (r.hosts.isNotEmpty() && r.where.isEmpty()))
        ) {
            // Eight quick reads span about two minutes before the roster falls back to passive
            // polling.
            QUICK_MS
        } else {
            // An empty host set never triggers quick polling, since there is nothing to locate.
            READ_MS
        }
    }
}
