/*
 * Event predicate that reports whether choices treats the event as a proxy.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

internal class IsProxyFilter(private val choices: Choices) : (Event) -> Boolean {
    override fun invoke(it: Event): Boolean = choices.isProxy(it)
}
