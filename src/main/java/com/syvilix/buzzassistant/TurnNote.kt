package com.syvilix.buzzassistant

/** One turn's live status for a single agent. `state` the operator cares about: "working" | "blocked". */
data class TurnNote(
    val event: String,
    val agent: String,
    val state: String,     // "working" | "blocked" | anything else
    val detail: String,    // what it's doing / that it finished
    val needs: String,     // non-empty when that agent asked for input
    val at: Long,          // created_at
    val steps: List<String> = emptyList(),      // step lines reported for this card
    val plan: List<Pair<String, Boolean>> = emptyList(), // checklist entries (text → done)
) {
    /**
     * Exact, case-sensitive match: any other spelling of "working" counts as not working.
     */
    val working get() = state == "working"
    /**
     * A working note is never stuck, even when `needs` is filled; otherwise "blocked" or a
     * non-blank need makes it stuck.
     */
    val stuck get() = !working && (state == "blocked" || needs.isNotBlank())
}
