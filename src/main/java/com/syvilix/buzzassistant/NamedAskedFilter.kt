/*
 * Event predicate that delegates to asked with the fixed set me.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

internal class NamedAskedFilter(private val me: Set<String>) : (Event) -> Boolean {
    override fun invoke(m: Event): Boolean = asked(me, m)
}
