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

// Read state kept on the relay as NIP-44 blobs to ourselves (kind 30078): per-client read
// marks, the mention seen map in parts, and the legacy opened set.
object ReadState {
    // The mention seen map's first part; later parts add "-p2", "-p3"...
    private const val MENTION_SEEN_D = "owner-ai-mention-seen"
    // Entries per part, so one event stays well under relay size limits.
    private const val PART_ENTRIES = 500
    // Parts kept at most; the oldest mentions beyond them are forgotten.
    private const val MAX_PARTS = 4

    /** Every key of [o] with a positive time. */
    fun seenMap(o: JSONObject): Map<String, Long> =
        o.keys().asSequence().associateWith { o.optLong(it) }.filterValues { it > 0L }

    /** Later-wins per key; a time ahead of [nowSec] is taken as now, and only the newest
     *  MAX_PARTS × PART_ENTRIES entries are kept. */
    fun mergeSeen(before: Map<String, Long>, more: Map<String, Long>, nowSec: Long): Map<String, Long> {
        val all = HashMap(before)
        for ((k, v) in more) {
            val at = minOf(v, nowSec)
            if ((all[k] ?: 0L) < at) all[k] = at
        }
        val max = PART_ENTRIES * MAX_PARTS
        return if (all.size <= max) all
        else all.entries.sortedWith(ByValueDescending()).take(max).associate { it.key to it.value }
    }

    /** The seen map as (d tag, JSON) parts, newest first, so each publish replaces its own part. */
    fun seenParts(seen: Map<String, Long>): List<Pair<String, String>> =
        seen.entries.sortedWith(SeenPartsThenByComparator(SeenPartsDescendingComparator<Map.Entry<String, Long>>()))
            .chunked(PART_ENTRIES).take(MAX_PARTS)
            .mapIndexed { i, part ->
                val d = if (i == 0) MENTION_SEEN_D else "$MENTION_SEEN_D-p${i + 1}"
                d to seenJson(part.associate { it.key to it.value })
            }

    fun isMentionSeenTag(d: String?): Boolean =
        d == MENTION_SEEN_D || (d != null && d.startsWith("$MENTION_SEEN_D-p") && d.substringAfterLast("-p").toIntOrNull() != null)

    fun seenJson(m: Map<String, Long>): String = JSONObject(m).toString()

    fun parseSeen(plain: String): Map<String, Long>? = try { seenMap(JSONObject(plain)) } catch (e: Exception) { null }

    /** The legacy opened set: a JSON array of ids. */
    fun parseOpenedOld(plain: String): Set<String>? = try {
        val a = JSONArray(plain)
        (0 until a.length()).mapNotNull { a.optString(it).ifBlank { null } }.toSet()
    } catch (e: Exception) {
        null
    }

    fun addOpenedOld(old: Set<String>, ids: Set<String>): Set<String> = old + ids

    /** A read-state blob: `{"client":id,"marks":{context:ts}}`; null when it isn't one. */
    fun parseBlob(plain: String): Map<String, Long>? = try {
        JSONObject(plain).optJSONObject("marks")?.let(::seenMap)
    } catch (e: Exception) {
        null
    }

    fun blob(marks: Map<String, Long>, clientId: String): String =
        JSONObject().put("client", clientId).put("marks", JSONObject(marks)).toString()

    /** Marks only move forward: the larger time per context wins. */
    fun merge(marks: Map<String, Long>, ctx: Map<String, Long>): Map<String, Long> {
        val out = HashMap(marks)
        for ((k, v) in ctx) if ((out[k] ?: 0L) < v) out[k] = v
        return out
    }

    /** The marks for the contexts in [keep]; others' chats stay out of our blob. */
    fun ours(marks: Map<String, Long>, keep: Set<String>): Map<String, Long> = marks.filterKeys { it in keep }

    /** The form a seen map is kept in the desktop prefs; [seenMap] reads it back. */
    fun seenToPrefs(m: Map<String, Long>): JSONObject = JSONObject(m)
}
