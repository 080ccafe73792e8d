package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * Shorter than STALE_SECS: a 👀 20 minutes old is still in liveMarkers but no longer queues its
 * agent.
 */
private const val QUEUE_SECS = 900L
private const val STALE_SECS = 1800L
private const val TURN_SLACK_SECS = 5L
private const val SEEN = "👀"
private const val WORKING = "💬"
private const val TURN_WINDOW_SECS = 900L

/** pubkeys with a SEEN or WORKING reaction on this event. */
fun activityFor(
    target: String,
    reactions: Collection<Reaction>,
    deleted: Set<String>,
): Map<String, Stage> = reactions
    .filter { it.target == target && it.pubkey != Config.LUCAS && (it.emoji == SEEN || it.emoji == WORKING) }
    .groupBy { it.pubkey }
    .mapValues { (_, rs) ->
        val live = rs.filter { it.id !in deleted }
        when {
            // WORKING outranks SEEN. An agent whose matching reactions were all deleted still
            // appears, as DONE, because grouping happens before the deleted filter.
            live.any { it.emoji == WORKING } -> Stage.WORKING
            live.any { it.emoji == SEEN } -> Stage.SEEN
            else -> Stage.DONE
        }
    }

/** The live working markers that still count as "busy now". */
private fun working(
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    nowSec: Long,
    turns: Collection<Turn>,
    notes: Map<String, Map<String, TurnNote>>,
    inTeam: (String) -> Boolean,
): List<Reaction> = live(reactions, deleted, nowSec).filter { r ->
                when (r.emoji) {
                    // The note (when this agent left one) decides: busy while it says
                    // working, or while it is older than the reaction.
                    WORKING -> {
                        val note = notes[r.target]?.get(r.pubkey)
                        // A note older than the marker predates this working turn, so it cannot
                        // release it and the agent stays busy.
                        if (note != null) note.working || note.at < r.at
                        else {
                            // No note: a recorded turn of the same agent that ended after
                            // the marker, on a topic run by a team, releases the marker.
                            val substantiveRecord = r.at > 0L && turns.any {
                                // Any later turn of this agent counts, whatever its topic. A turn
                                // ending within TURN_SLACK_SECS of the marker is treated as the
                                // same turn and does not release it.
                                it.agent == r.pubkey &&
                                    it.endSec > r.at + TURN_SLACK_SECS
                            }
                            // Undated markers (at == 0) are never released here, and live() never
                            // ages them out.
                            !(substantiveRecord && inTeam(r.target))
                        }
                    }
                    // Only working markers count as busy.
                    else -> false
                }
            }

/** Agents that are busy *now*, from their live working markers. */
fun workingNow(
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    nowSec: Long,
    turns: Collection<Turn> = emptyList(),
    notes: Map<String, Map<String, TurnNote>> = emptyMap(),
    inTeam: (String) -> Boolean = { false },
): Set<String> = working(reactions, deleted, nowSec, turns, notes, inTeam)
    .map { it.pubkey }
    .toSet()

/**
 * Agents that are busy elsewhere and also left a fresh 👀 on another topic:
 * they are queued there.
 */
fun queuedNow(
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    nowSec: Long,
    turns: Collection<Turn> = emptyList(),
    notes: Map<String, Map<String, TurnNote>> = emptyMap(),
    inTeam: (String) -> Boolean = { false },
): Set<String> {
    // The working list is computed once and reused, so busy and the same-topic check agree.
    val on = working(reactions, deleted, nowSec, turns, notes, inTeam)
    val busy = on.map { it.pubkey }.toSet()
    return live(reactions, deleted, nowSec)
        .filter { r ->
            r.emoji == SEEN && r.pubkey in busy &&
                // 超过 QUEUE_SECS 的排队标记视为过期。
                nowSec - r.at < QUEUE_SECS &&
                // a 👀 on a topic the agent is already working on is not a queue
                on.none { w -> w.pubkey == r.pubkey && w.target == r.target }
        }
        .map { it.pubkey }
        .toSet()
}

/**
 * agent → the topic (target event id) its latest working marker sits on.
 */
fun workingOn(
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    nowSec: Long,
    turns: Collection<Turn> = emptyList(),
    notes: Map<String, Map<String, TurnNote>> = emptyMap(),
    inTeam: (String) -> Boolean = { false },
): Map<String, String> = working(reactions, deleted, nowSec, turns, notes, inTeam)
    .groupBy { it.pubkey }
    .mapValues { (_, rs) -> rs.maxBy { it.at }.target }

/** The marker reactions themselves (not just the pubkey set): the live 👀 markers
 *  plus the working markers of [workingNow]. */
fun liveMarkers(
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    nowSec: Long,
    turns: Collection<Turn> = emptyList(),
    notes: Map<String, Map<String, TurnNote>> = emptyMap(),
    inTeam: (String) -> Boolean = { false },
): List<Reaction> = live(reactions, deleted, nowSec).filter { it.emoji == SEEN } +
    working(reactions, deleted, nowSec, turns, notes, inTeam)

/**
 * "正在做什么" one-liner, derived from the request text: the marked topic if present,
 * else the first clause carrying an order (「正在 …」), else the first question
 * (「正在回答「…」」), else the first clause (「正在处理「…」」), else the attachment
 * fallback. Quoted lines (`>`) are ignored and each part is cut at [max] chars.
 */
fun workDescription(text: String, max: Int = 30): String {
    // A marked topic overrides every text heuristic. The ellipsis makes the result up to max + 1
    // chars.
    Topic.marked(text)?.let { m ->
        val s = if (m.length > max) m.take(max) + "…" else m
        return zhEn("正在处理「", "Working on “") + s + zhEn("」", "”")
    }
    fun cut(s: String) = if (s.length > max) s.take(max) + "…" else s
    // Quotes are removed before markdown stripping, while the leading > is still visible.
    val body = text.lines().filterNot { it.trimStart().startsWith(">") }.joinToString("\n")
    // Strip the markdown first, THEN the handles, so the enclosing markup and the
    // handle leave together.
    val clean = Topic.MENTION.replace(plain(body), " ")
    // Split into clauses at sentence, line and comma breaks.
    val clauses = clean.split(Regex("[。！!？?\\n；;，,]")).map { it.trim() }.filter { it.isNotEmpty() }
    // A clause with an order word in its first 8 chars beats the question branch: an
    // imperative can *end* in a question mark while still being an order.
    clauses.firstOrNull { ORDER.containsMatchIn(it.take(8)) }?.let { clause ->
        val om = ORDER.find(clause)!!
        // ORDER's first match lies within the first 8 chars, so at most 7 chars of preamble are
        // dropped.
        var act = clause.substring(om.range.first)
        // 一个请求的动词可能套着几层客气（「请你帮我」「能不能帮我」）——逐层
        // 剥到只剩动作本身。
        while (true) {
            // Every LEAD alternative is non-empty, so each pass strips at least one char and the
            // loop ends. "能不能帮我请你看一下" loses "能不能帮我", then "请你", leaving "看一下".
            val lm = LEAD.find(act) ?: break
            act = act.substring(lm.range.last + 1)
        }
        // 去掉句末语气词和空格。
        act = act.trimEnd('吧', '啊', '呀', '哦', '喔', ' ')
        // If stripping ate the whole clause (e.g. "帮我吧"), fall through to the question branch.
        if (act.isNotBlank())
            // Without removePrefix, an act already starting with 正在 would read "正在正在…".
            return zhEn("正在", "Working on: ") + cut(act.removePrefix("正在"))
    }
    // Split after ？/? too — a question followed by more text with no terminator
    // (「…然后桌面这个版本呢？我再想想」) must still surface as the ask.
    Regex("(?<=[？?])|[。！!\\n]").split(clean).map { it.trim() }
        .firstOrNull { QUESTION.containsMatchIn(it) }?.let {
            return zhEn("正在回答「" + cut(it) + "」", "Answering “" + cut(it) + "”")
        }
    clauses.firstOrNull()?.let {
        return zhEn("正在处理「" + cut(it) + "」", "Working on “" + cut(it) + "”")
    }
    // Reached when nothing survives quote, markup and handle removal, e.g. an attachment-only
    // request.
    return zhEn("正在处理你发的附件", "Working on your attachment")
}

// Lead particles are anchored at the start, so nothing inside the verb is eaten;
// longer alternatives come before their prefixes.
private val LEAD = Regex("^(你需要|你要|你去|你先|你再|你帮我|你可以|你来|帮我|帮忙|麻烦你|麻烦|请你|请|可以帮我|能不能帮我|能帮我|记得|去|先|再|一下)\\s*")
/**
 * ORDER only decides whether a clause is an order; LEAD, which also lists bare 去/先/再, only strips.
 */
private val ORDER = Regex("(你需要|你要|你去|你帮我|帮我|帮忙|麻烦|请你|请|可以帮我|能不能帮我|记得)")
/**
 * Anchored at the segment end, so a 吗 mid-segment does not make it a question.
 */
private val QUESTION = Regex("[？?]$|[吗呢么]$")

/**
 * A marker stops being live after STALE_SECS (30 min). at == 0 is treated as undated and is kept
 * forever.
 */
private fun live(reactions: Collection<Reaction>, deleted: Set<String>, nowSec: Long) =
    reactions.filter {
        it.id !in deleted && it.pubkey != Config.LUCAS &&
            (it.at == 0L || nowSec - it.at < STALE_SECS)
    }

/**
 * Is this Nostr event a root request from the owner: posted with the owner's key,
 * the phone's key, or relayed from the phone, and not blank?
 */
fun isLucasRequest(e: Event, phonePubkey: String): Boolean =
    (e.pubkey == Config.LUCAS || e.pubkey == phonePubkey || e.content.startsWith("\uD83D\uDCF1 Avery 从"))
        && threadRoot(e) == null && e.content.isNotBlank()

/**
 * Reconstruct who read the owner's requests from Halos turns: each turn's agent is
 * credited to the latest request at or before the turn's end, if that request is no
 * older than [TURN_WINDOW_SECS] at that point.
 */
fun readersFromTurns(requests: List<Event>, turns: List<Turn>): Map<String, Set<String>> {
    // Sorting lets lastOrNull pick the latest request at or before each turn's end.
    val ordered = requests.sortedBy { it.createdAt }
    val bySubject = HashMap<String, MutableSet<String>>()
    turns.forEach { turn ->
        val opener = ordered.lastOrNull { it.createdAt <= turn.endSec } ?: return@forEach
        // Only that latest request is tried. A turn ending 901 s after it credits nobody, even if
        // an older request exists.
        if (turn.endSec - opener.createdAt > TURN_WINDOW_SECS) return@forEach
        // Set semantics: repeated turns by one agent credit it once.
        bySubject.getOrPut(opener.id) { linkedSetOf() }.add(turn.agent)
    }
    return bySubject
}

/** Marker activity plus readers that did not leave a marker, shown as done. */
fun fullActivity(
    target: String,
    reactions: Collection<Reaction>,
    deleted: Set<String>,
    readers: Set<String>,
): Map<String, Stage> {
    val marked = activityFor(target, reactions, deleted)
    // Marker stages win; readers only fill in agents without a marker, and the owner is never
    // listed.
    return marked + (readers - marked.keys - Config.LUCAS).associateWith { Stage.DONE }
}

/**
 * A non-blank post from someone other than the owner: any root post, or a threaded
 * reply that is addressed to the owner (see [addressedToLucas]).
 */
fun isReplyToLucas(ev: Event, phonePubkey: String, rootAuthor: String? = null): Boolean {
    // Relayed phone posts start with this prefix and count as the owner's own.
    if (ev.pubkey == Config.LUCAS || ev.pubkey == phonePubkey ||
        ev.content.isBlank() || ev.content.startsWith("\uD83D\uDCF1 Avery 从")) return false
    return threadRoot(ev) == null || addressedToLucas(ev, phonePubkey, rootAuthor)
}

/**
 * Whether a reply should notify the owner: threaded replies always (they are already
 * addressed); root posts only when they @-mention or p-tag the owner, or carry no
 * p-tags and don't open with another handle.
 */
fun notifiesLucas(ev: Event, phonePubkey: String, rootAuthor: String? = null): Boolean {
    if (!isReplyToLucas(ev, phonePubkey, rootAuthor)) return false
    // Threaded replies reaching here already passed addressedToLucas.
    if (threadRoot(ev) != null) return true
    val text = ev.content.trimStart()
    val tags = ev.tagValues("p")
    // An unaddressed root post (no p-tags, no leading handle) still notifies.
    return text.contains("@Avery", ignoreCase = true) ||
        tags.any { it == Config.LUCAS || it == phonePubkey } ||
        (!text.startsWith("@") && tags.isEmpty())
}

/** A visible @-handle for the owner in a post from someone else. */
fun atsLucas(ev: Event, phonePubkey: String): Boolean =
    ev.pubkey != Config.LUCAS && ev.pubkey != phonePubkey &&
        !ev.content.startsWith("\uD83D\uDCF1 Avery 从") &&
        ev.content.contains("@Avery", ignoreCase = true)

/** Addressed to the owner: p-tagged or @-handled; otherwise, unless it opens with
 * another handle, posted in the owner's thread or naming the owner. */
fun addressedToLucas(ev: Event, phonePubkey: String, rootAuthor: String? = null): Boolean {
    if (ev.pubkey == Config.LUCAS || ev.pubkey == phonePubkey ||
        ev.content.startsWith("\uD83D\uDCF1 Avery 从")) return false
    val content = ev.content.trimStart()
    val tagged = ev.tagValues("p").any { it == Config.LUCAS || it == phonePubkey }
    val handled = tagged || content.contains("@Avery", ignoreCase = true)
    // A tag or @Avery outranks a post opening with another handle.
    if (handled) return true
    if (content.startsWith("@")) return false
    return (rootAuthor == Config.LUCAS || rootAuthor == phonePubkey) ||
        NAMES_LUCAS.containsMatchIn(content)
}

/** The owner's bare name, not part of a longer Latin word. */
private val NAMES_LUCAS = Regex("(^|[^A-Za-z])Avery([^A-Za-z]|$)")

/** Heuristic: does the reply ask the owner something back — a question mark near the
 *  end, or a confirmation phrase anywhere in the text? */
fun asksLucas(text: String): Boolean =
    text.trimEnd().takeLast(80).let { tail ->
        tail.contains('？') || tail.contains('?') ||
            Regex("要不要|可以吗|好吗|确认一下|请你选|你决定|等你回复").containsMatchIn(text)
    }
