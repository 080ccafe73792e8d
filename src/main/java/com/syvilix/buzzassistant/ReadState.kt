package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import org.json.JSONArray
import org.json.JSONObject

// Groups chats into the #h lists of REQ filters. A NIP-01 filter ORs its #h
// values, so each filter covers up to perFilter chats, DMs first and then
// channels. The number of filters is capped at maxFilters; any overflow is
// folded into the last filter.
fun chatGroups(dms: List<String>, channels: List<String>,
               perFilter: Int = 20, maxFilters: Int = 10): List<List<String>> {
    // DMs and channels are chunked separately, so no filter mixes the two; 45 DMs and 5 channels
    // give groups of 20, 20, 5 and 5.
    val groups = dms.chunked(perFilter) + channels.chunked(perFilter)
    // With 12 groups and maxFilters 10, nine groups stay and the last three merge into one, so the
    // final filter can exceed perFilter.
    return if (groups.size <= maxFilters) groups
           else groups.take(maxFilters - 1) + listOf(groups.drop(maxFilters - 1).flatten())
}

// Typing-indicator filters (kind 20002) as comma-joined JSON objects: the main
// chat in a filter of its own when it is set, then the remaining DM and channel
// chats batched into at most nine more filters.
fun typingFilters(main: String, dms: List<String>, channels: List<String>): String =
    (listOfNotNull(main.takeIf { it.isNotEmpty() }?.let { listOf(it) })
            + chatGroups(dms.filter { it != main }, channels.filter { it != main }, 20, 9))
        .joinToString(",") { chats ->
            JSONObject().put("kinds", JSONArray().put(20002))
                .put("#h", JSONArray(chats)).toString()
        }

// Every message by pk across the team feed and all chats, oldest first. seen
// keeps an event that shows up more than once from being listed twice.
fun messagesOf(pk: String, team: List<Event>,
               chats: Map<String, List<Event>>): List<Event> {
    // add returns false for an id already kept, so the first copy of an event wins and later
    // copies are dropped.
    val seen = HashSet<String>()
    // The team feed is read before the chats; sortedBy is stable, so events sharing a createdAt
    // keep that order.
    return (team.asSequence() + chats.values.asSequence().flatten())
        .filter { it.pubkey == pk && seen.add(it.id) }
        .sortedBy { it.createdAt }
        .toList()
}
