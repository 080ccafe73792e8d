package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.mutableStateMapOf

/** Card collapse state for the office panel, kept in one place. */
class OfficeFolds(
    private val folded: (String) -> Boolean,
    private val keep: (String, Boolean) -> Unit,
) {
    /** Remembers a fold within this presentation. */
    private val now = mutableStateMapOf<String, Boolean>()

    /**
     * A choice made in this presentation wins; otherwise a key counts as open unless stored as
     * folded.
     */
    fun open(key: String): Boolean = now[key] ?: !folded(key)

    /** [open] goes to the screen AND to [keep]. */
    fun set(key: String, open: Boolean) {
        now[key] = open
        // The store records folded, the inverse of open.
        keep(key, !open)
    }

    companion object {
        const val UNSEEN = "unseen"
        const val CHAT = "chat"
        /** The fold key for a host's card. */
        fun host(name: String): String = "host_$name"
    }
}
