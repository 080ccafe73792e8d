package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * Memo for the "is this an ask?" decisions and mention scans made per event.
 *
 * Keyed by the event's id, and an entry is only used while the event's content is identical to the
 * content it was computed from. Events with an empty id are never stored. Each memo is an LRU bounded
 * by [MAX] entries. [worked] counts computations so callers can tell whether the memo was used.
 */
object AskMemo {
    /** Most entries each memo keeps before evicting the least recently used. */
    private const val MAX = 20_000

    /** A computed value together with the content and names it was computed from. */
    private class Kept<V>(val content: String, val names: Any?, val value: V)

    /**
     * The third argument turns on access order, so a get also moves an entry to the tail and
     * eviction drops the least recently used one, not the oldest inserted.
     */
    private class Lru<V> : LinkedHashMap<String, Kept<V>>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Kept<V>>) = size > MAX
    }

    private val keptAsks = Lru<Boolean>()
    private val keptNamed = Lru<List<String>>()

    /** The last canonical names key handed out by [of]; an equal key reuses this instance. */
    private var namesKey: List<Pair<String, List<String>>> = emptyList()

    /**
     * Volatile lets callers read the count without taking the monitor; writes happen only under
     * it.
     */
    @Volatile
    var worked = 0L
        private set

    @Synchronized
    fun isAsk(ev: Event): Boolean {
        keptAsks[ev.id]?.takeIf { it.content == ev.content }?.let { return it.value }
        worked++
        val ask = Asks.isAsk(ev.content)
        // Events without an id are not stored, so they can't share one "" entry.
        if (ev.id.isNotEmpty()) keptAsks[ev.id] = Kept(ev.content, null, ask)
        return ask
    }

    /**
     * Whether an event says any of an asker's names, memoised per event id and per asker. An entry is
     * only used while the event's content and the asker's names match what it was computed from.
     */
    private val keptSays = object : LinkedHashMap<String, Says>(1024, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Says>) = size > MAX
    }

    /** One stored answer per asking peer. */
    private class Says(val content: String) {
        val by = HashMap<String, Pair<List<String>, Boolean>>(2)
    }

    @Synchronized
    fun says(ev: Event, asker: String, names: Collection<String>): Boolean {
        // A content mismatch drops every asker's answer for this event; a fresh Says then replaces
        // the stale one below.
        val kept = keptSays[ev.id]?.takeIf { it.content == ev.content }
        kept?.by?.get(asker)?.let {
            // Names are compared by value, so a changed name list for the same asker recomputes
            // instead of reusing a stale answer.
            if (it.first == names) return it.second
        }
        // Names shorter than two characters are skipped, so an empty or one-letter name never
        // counts as said.
        val says = names.any { it.length >= 2 && ev.content.contains(it, ignoreCase = true) }
        // An empty id is not stored, same reason as isAsk's guard above.
        if (ev.id.isNotEmpty()) {
            val stored = kept ?: Says(ev.content).also { keptSays[ev.id] = it }
            // Copying the names keeps a later change to the caller's collection from altering the
            // stored key.
            stored.by[asker] = names.toList() to says
        }
        return says
    }

    /**
     * Pairs the mention lookup with a canonical key for the per-event memo. An equal map reuses the
     * previous key instance, so memo entries can be matched by identity.
     */
    @Synchronized
    fun of(names: Map<String, List<String>>): Names {
        val key = names.map { (p, ns) -> p to ns.toList() }
        // Keeping the old instance when the content is equal is what lets [Names.named] compare
        // keys with === instead of walking the whole list.
        if (key != namesKey) namesKey = key
        return Names(names, namesKey)
    }

    /** Mention lookup plus the canonical key the per-event memo is matched on; obtained through [of]. */
    class Names(private val names: Map<String, List<String>>, private val key: Any) {
        /** The pubkeys whose names the event's text carries, `@`-prefixed. */
        fun named(ev: Event): List<String> = synchronized(AskMemo) {
            // Entries match only when built from this exact key instance, which [of] reuses while
            // the names map is unchanged; a new names map makes every older entry a miss.
            keptNamed[ev.id]?.takeIf { it.names === key && it.content == ev.content }?.let { return it.value }
            AskMemo.worked++
            names.filterValues { ns -> ns.any { it.length >= 2 && atNamed(ev.content, it) } }
                .keys.toList().also { if (ev.id.isNotEmpty()) keptNamed[ev.id] = Kept(ev.content, key, it) }
        }
    }
}
