/*
 * Lets grouping operations such as eachCount or fold aggregate live turns per agent without
 * building intermediate lists.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.LiveTurn
import kotlin.collections.Grouping

/** The live turns keyed by agent. */
private class AgentGrouping(private val source: Iterable<LiveTurn>) : Grouping<LiveTurn, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: LiveTurn) = element.agent
}
