/*
 * Event predicate that delegates to waiting.looksAnswered for each event it is given.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

internal class LooksAnsweredFilter(private val waiting: Waiting) : (Event) -> Boolean {
    override fun invoke(e: Event): Boolean = waiting.looksAnswered(e)
}
