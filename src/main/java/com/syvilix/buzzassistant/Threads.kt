package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

// Threads as this app writes them: a reply carries an "e" tag naming its root (Choices.tags),
// so a thread is one level deep.
object Threads {
    /** The message this one replies to, or null for a top-level line. */
    fun parentOf(e: Event): String? = threadRoot(e)

    /**
     * True exactly when [parentOf] finds a root. [group] filters on this before its `!!`, so the
     * root is never null there.
     */
    fun isReply(e: Event): Boolean = parentOf(e) != null

    /** Root id → its replies, oldest first. */
    fun group(msgs: List<Event>): Map<String, List<Event>> =
        msgs.filter { isReply(it) }.sortedBy { it.createdAt }.groupBy { parentOf(it)!! }

    /** [group] without deleted replies. A root that isn't loaded still has its group, so its
     *  first reply can stand in for it. */
    fun groupShown(all: List<Event>, deleted: Set<String>): Map<String, List<Event>> =
        group(all.filter { it.id !in deleted })

    /** The thread top for a clicked message: its root when it is a reply, else itself. */
    fun topId(msgs: List<Event>, id: String): String =
        msgs.firstOrNull { it.id == id }?.let(::parentOf) ?: id

    /** Besides the event itself, what a jump to it needs loaded: its root and what it quotes. */
    fun jumpIds(ev: Event): Collection<String> = (listOfNotNull(parentOf(ev)) + ev.tagValues("q")).distinct()

    /** The newest [max] entries of a seen map. */
    fun capSeen(m: Map<String, Long>, max: Int): Map<String, Long> =
        if (m.size <= max) m
        else m.entries.sortedWith(ByValueDescending()).take(max).associate { it.key to it.value }
}
