package com.syvilix.buzzassistant

import org.json.JSONArray
import org.json.JSONObject

/** Parsing and grouping helpers for the turn feed. */
object TurnNotes {
    /** Tag of the shared progress feed. */
    const val D_TAG = "demo-ai-progress"
    /** Tag of the Chinese progress feed. */
    const val ZH_D_TAG = "demo-ai-progress-zh"

    /** Every non-blank card line, freshest card first: what it's doing, what it needs, the steps and
     *  the checklist lines, without duplicates. */
    fun texts(notes: Collection<TurnNote>): List<String> =
        notes.sortedByDescending { it.at }
            .flatMap { listOf(it.detail, it.needs) + it.steps + it.plan.map { (text) -> text } }
            .filter { it.isNotBlank() }
            .distinct()

    /** `{"updated_at":..,"items":[{e,a,s,d,n,t,h:[steps],p:[[text,done],..]}, ..]}` →
     *  (updated_at, notes). h/p optional. Null on any parse fault. */
    fun parse(json: String): Pair<Long, List<TurnNote>>? = try {
        // Any malformed JSON, a missing "items", or an item without "e" or "a" throws here or
        // below and the whole parse returns null.
        val o = JSONObject(json)
        val arr = o.getJSONArray("items")
        // Missing "updated_at" reads as 0 rather than failing.
        val ts = o.optLong("updated_at")
        ts to (0 until arr.length()).map { i ->
            val x = arr.getJSONObject(i)
            // "h" and "p" are optional, so a missing or non-array value gives an empty list.
            fun jsonArr(key: String) = x.optJSONArray(key)
            // A "p" entry that isn't an array is dropped; done is true only for the integer 1, so
            // [text, true] reads as not done.
            TurnNote(
                event = x.getString("e"), agent = x.getString("a"), state = x.optString("s"),
                detail = x.optString("d"), needs = x.optString("n"), at = x.optLong("t"),
                steps = jsonArr("h")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
                plan = jsonArr("p")?.let { a ->
                    (0 until a.length()).mapNotNull { j ->
                        a.optJSONArray(j)?.let { item -> item.optString(0) to (item.optInt(1) == 1) }
                    }
                } ?: emptyList(),
            )
        }
    } catch (_: Exception) { null }

    /** event_id → agent → note (the last one in list order wins). */
    fun byEvent(notes: List<TurnNote>): Map<String, Map<String, TurnNote>> =
        notes.groupBy { it.event }.mapValues { (_, ns) -> ns.associateBy { it.agent } }

    /** Current working notes, newest per agent — a card leaves this set once it stops working. */
    fun current(notes: Collection<TurnNote>): Map<String, TurnNote> =
        notes.filter { it.working }.groupBy { it.agent }.mapValues { (_, ns) -> ns.maxBy { it.at } }
}
