package com.syvilix.buzzassistant

/**
 * Which mecha a bare (un-prefixed) voice command goes to. "@name" names a target once; the mark
 * then sticks to that partner for [IDLE_MS] of conversation silence. A send with one explicit
 * target sets the mark, several clear it, and every send restarts the clock; incoming turns from
 * the marked partner restart it too. Time is passed in.
 */
class StickyTarget(private val store: Store) {
    /** Persisted state behind the rule. */
    interface Store {
        /**
         * Null means no partner, and both current and partner then report nobody.
         */
        var target: String?
        var lastActivityMs: Long
    }

    companion object {
        /** Idle timeout: ten minutes of conversation silence.
         *  Inclusive expiry - exactly IDLE_MS idle has NO partner. */
        const val IDLE_MS = 10 * 60 * 1000L
    }

    /** The live target: "" when nobody (expired / never set). */
    @Synchronized fun current(nowMs: Long): String = partner(nowMs) ?: ""
    /** null when expired/unset; the target otherwise. */
    @Synchronized fun partner(nowMs: Long): String? =
        store.target?.takeIf { (nowMs - store.lastActivityMs) < IDLE_MS }

    /** A send happened: [explicit] = the targets the message explicitly @-named (empty = bare).
     *  One explicit target becomes the new mark; several clear it; an expired mark is wiped.
     *  Every send restarts the clock. */
    @Synchronized fun onSent(explicit: List<String>, nowMs: Long) {
        when {
            explicit.size == 1 -> store.target = explicit[0]
            explicit.size > 1 -> store.target = null
            // A bare send keeps a live mark. An expired mark is wiped here before the clock
            // restarts, so the restart cannot bring it back.
            partner(nowMs) == null -> store.target = null
        }
        // Any send, even one that clears the mark, restarts the clock.
        store.lastActivityMs = nowMs
    }

    /** An incoming turn landed ([pubkey] talked to you at [atMs]): if they are the mark and the
     *  mark has not expired, the clock restarts. */
    @Synchronized fun onActivity(pubkey: String, atMs: Long) {
        // Only a strictly later turn within the window counts. An out-of-order or stale turn never
        // moves the clock back or revives an expired mark.
        if (pubkey == store.target && atMs > store.lastActivityMs &&
            atMs - store.lastActivityMs < IDLE_MS
        ) store.lastActivityMs = atMs
    }
}
