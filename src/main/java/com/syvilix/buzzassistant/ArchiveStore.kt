package com.syvilix.buzzassistant

/**
 * Durable home for the host's archive view.
 */
interface ArchiveStore {
    /** The recorded view, or null if none has been saved. */
    fun load(): Pair<Long, Set<String>>?

    fun save(at: Long, pubkeys: Set<String>)
}
