/*
 * Event predicate that delegates to waiting.takesOff for each event it is given.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

internal class TakesOffFilter(private val waiting: Waiting) : (Event) -> Boolean {
    override fun invoke(m: Event): Boolean = waiting.takesOff(m)
}
