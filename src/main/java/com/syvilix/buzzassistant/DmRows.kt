package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

// The DM list's rows: one row per conversation, newest first.

/** A conversation with exactly one other participant renders as your conversation with
 *  them; any other count is a group thread. Messages are expected oldest-first, so the
 *  newest message is the last element. */
fun dmRows(
    dms: Map<String, List<String>>,
    messages: Map<String, List<Event>>,
    hidden: Map<String, Long>,
    me: String
): List<DmRow> {
    // A conversation id with no stored messages gets an empty list, so it still makes a row.
    val rows = dms.map { (id, people) -> DmRow(id, dmOthers(people, me), messages[id] ?: emptyList()) }
    fun newest(r: DmRow) = r.messages.lastOrNull()?.createdAt ?: 0L
    // Hiding lasts only until a message newer than the hidden timestamp arrives; an equal
    // timestamp stays hidden.
    fun visible(r: DmRow) = hidden[r.id]?.let { newest(r) > it } ?: true
    // Zero others (only yourself) and two or more both fall into the group side.
    val (one, group) = rows.partition { it.others.size == 1 }
    // One row per person: a person's conversations are merged and the newest one is shown,
    // preferring a visible one on a tie. The person is dropped only when none is visible.
    val merged = one.groupBy { it.others[0] }.values.mapNotNull { rounds ->
        if (rounds.any(::visible)) rounds.maxWith(compareBy({ newest(it) }, { visible(it) })) else null
    }
    // Rows without messages count as time 0 and sort last.
    return (merged + group.filter(::visible)).sortedByDescending(::newest)
}

/** The participants other than [me], without duplicates. */
fun dmOthers(people: List<String>, me: String): List<String> =
    people.filter { it != me }.distinct()

/** The id of the newest visible one-to-one conversation with [pk], ignoring [me] and
 *  [Config.LUCAS] among the participants; null when there is none. */
fun dmOf(
    pk: String,
    dms: Map<String, List<String>>,
    messages: Map<String, List<Event>>,
    hidden: Map<String, Long>,
    me: String
): String? {
    val newest = { id: String -> messages[id]?.lastOrNull()?.createdAt ?: 0L }
    val hers = dms.filter { (_, people) ->
        people.filter { it != me && it != Config.LUCAS }.distinct() == listOf(pk)
    }.keys
    // Same visibility rule as dmRows: hidden until a message is newer than the stored timestamp.
    val shown = hers.filter { id -> hidden[id]?.let { newest(id) > it } ?: true }
    // With several candidates the one with the latest message wins; an empty set gives null.
    return shown.maxByOrNull(newest)
}
