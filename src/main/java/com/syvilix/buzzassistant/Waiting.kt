/*
 * Finds numbered questions that others addressed to us and that still wait for an answer, and
 * recognises withdrawal notices. `of` first picks the incoming asks. It then scans our own
 * messages and records, per chat-plus-id key, the latest time each ask was referenced or answered
 * by typed text. It drops asks that were answered later, withdrawn, or fully covered by trusted
 * proxy answers, and returns the rest newest first. `ofChats` merges the chat sources before
 * calling `of`, and `voidOf`/`voidNote` find and describe a withdrawal for one message.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import java.time.Instant
import java.time.ZoneId

object Waiting {
    /**
     * `of` ignores asks created before this epoch second.
     */
    const val SINCE: Long = 1793635200L

    /**
     * Matches the start of a typed answer: the answer marker, or a one- or two-digit number
     * followed by a lone letter A–E or one of two fixed words. The lookahead stops "1 Apple" from
     * counting.
     */
    private val TYPED = Regex("""^\s*(?:【回答】|\d{1,2}\s*[.、]?\s*(?:[A-Ea-e](?![A-Za-z])|其他|忽略))""")

    /**
     * Multiline mode lets any line carry a question number after optional list or quote markers
     * and emphasis, followed by ASCII or full-width punctuation.
     */
    private val NUMBERED = Regex("""(?m)^\s*(?:[-*>]\s*)?[*_]*❓\s*\d{1,2}\s*[.．、)）:：]""")

    // A withdrawn question that points to its replacement by event id
    private val VOID = Regex("""^[\s\uFEFF]*【作废】\s*改用\s*(?:nostr:)?([0-9a-f]{64})""")
    /**
     * Used with matches, so the content must be only the notice plus surrounding whitespace.
     */
    private val VOID_LINE = Regex("""[\s\uFEFF]*【作废】\s*改用\s*(?:nostr:)?[0-9a-f]{64}\s*""")
    // A withdrawn question the asker answered on their own
    private val SELF_VOID = Regex("""[\s\uFEFF]*【作废】\s*已自己回\s*""")

    /**
     * Needs the whole content to be a notice, whereas the Event overload below accepts a replace
     * notice followed by other text.
     */
    fun isVoidLine(content: String): Boolean = VOID_LINE.matches(content) || SELF_VOID.matches(content)

    fun looksAsked(ev: Event): Boolean = NUMBERED.containsMatchIn(ev.content)

    /**
     * Any q or e tag counts, even with no typed answer.
     */
    fun looksAnswered(ev: Event): Boolean =
        ev.tagValues("q").isNotEmpty() || ev.tagValues("e").isNotEmpty() || TYPED.containsMatchIn(ev.content)

    fun isVoidLine(ev: Event): Boolean = VOID.containsMatchIn(ev.content) || SELF_VOID.matches(ev.content)

    fun takesOff(ev: Event): Boolean = isVoidLine(ev) || Choices.isProxy(ev)

    /**
     * Prefers the e tag whose fourth slot is "reply"; otherwise uses the only e tag, so two
     * unmarked e tags give null.
     */
    private fun replyTo(v: Event): String? {
        val es = v.tags.filter { it.firstOrNull() == "e" && it.size > 1 }
        return es.firstOrNull { it.getOrNull(3) == "reply" }?.get(1) ?: es.singleOrNull()?.get(1)
    }

    fun ofChats(
        team: List<Event>,
        dms: Map<String, List<Event>>,
        history: List<Event>,
        channels: Set<String>,
        people: Map<String, List<String>>,
        me: Set<String>,
        trusted: (String) -> Boolean = { false },
    ): List<Event> {
        // History events count only if their h tag names the main channel, a known channel or a
        // person chat. distinctBy keeps the first copy, so team events win over duplicates.
        val all = (team + dms.values.flatten() + history.filter {
            val h = it.tag("h")?.getOrNull(1)
            h == Config.CHANNEL || h in channels || h in people
        }).distinctBy { it.id }
        // A channel never counts as a direct chat; a people chat maps to its single member outside
        // me, so a chat with two others yields null.
        return of(all, me, { c -> if (c in channels) null else people[c]?.filter { m -> m !in me }?.singleOrNull() }, trusted)
    }

    /**
     * Events without an h tag belong to the main channel.
     */
    private fun chat(e: Event): String = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL

    /**
     * A replace notice must come from m's author, be no older, sit in the same chat and thread m
     * or share its root. Its named replacement must exist, differ from m, share the author, be no
     * older and hold parsed questions. Self-answered notices are checked only when no replace
     * notice matches.
     */
    private fun voidIn(m: Event, voids: List<Event>, selfVoids: List<Event>, byId: Map<String, Event>): Event? {
        voids.firstOrNull { v ->
            v.pubkey == m.pubkey && v.createdAt >= m.createdAt && chat(v) == chat(m) &&
                threadRoot(v).let { root ->
                    root == m.id || (root != null && root == threadRoot(m))
                } && VOID.find(v.content)?.groupValues?.get(1)?.let(byId::get).let { n ->
                    n != null && n.id != m.id && n.pubkey == m.pubkey && n.createdAt >= m.createdAt &&
                        Choices.questions(n.content).isNotEmpty()
                }
        }?.let { return it }
        // A self-answered notice must reply directly to m; sharing a thread root is not enough.
        return selfVoids.firstOrNull { v ->
            v.pubkey == m.pubkey && v.createdAt >= m.createdAt &&
                chat(v) == chat(m) && replyTo(v) == m.id
        }
    }

    /**
     * Only the candidate notices are narrowed to the author's later messages; byId covers all
     * messages so the replacement can still be resolved.
     */
    fun voidOf(m: Event, messages: List<Event>): Event? {
        val mine = messages.filter { it.pubkey == m.pubkey && it.createdAt >= m.createdAt }
        return voidIn(m, mine.filter { VOID.containsMatchIn(it.content) }, mine.filter { SELF_VOID.matches(it.content) }, messages.associateBy { it.id })
    }

    /**
     * The month/day prefix appears only when the notice falls on another local day than nowSec,
     * e.g. "3/7 09:05" versus "09:05".
     */
    fun voidNote(v: Event, name: String, nowSec: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochSecond(v.createdAt).atZone(zone)
        val today = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val prefix = if (at.toLocalDate() == today) ""
            else "${at.monthValue}/${at.dayOfMonth} "
        val time = prefix + String.format("%02d:%02d", at.hour, at.minute)
        val why = if (SELF_VOID.matches(v.content)) zhEn("自己回了", "answered it themselves")
            else zhEn("改用新的一题", "replaced by a new question")
        return zhEn("已作废：$name $time ", "Withdrawn: $name $time ") + why +
            zhEn("，不用再答", ", no need to answer")
    }

    fun of(
        messages: List<Event>, me: Set<String>,
        dmWith: (String) -> String? = { null },
        trusted: (String) -> Boolean = { false },
    ): List<Event> {
        // Numbered questions addressed to us, either by tag or in a direct chat with the asker
        val asks = messages.filter { m ->
            val c = chat(m)
            // Messages that start with the fixed prefix are skipped.
            m.pubkey !in me && m.createdAt >= SINCE &&
                !m.content.startsWith("📱 Milo 从") &&
                (m.tagValues("p").any(Config.LUCAS_KEYS::contains) || dmWith(c) == m.pubkey) &&
                NUMBERED.containsMatchIn(m.content) &&
                Choices.questions(m.content).isNotEmpty()
        }
        // Returning early avoids building the indexes below.
        if (asks.isEmpty()) return emptyList()

        val mine = messages.filter { it.pubkey in me }
        val byId = messages.associateBy { it.id }
        // Notices from anyone outside me are collected here; voidIn then keeps only those by the
        // ask's author.
        val voids = messages.filter { it.pubkey !in me && VOID.containsMatchIn(it.content) }
        val selfVoids = messages.filter { it.pubkey !in me && SELF_VOID.matches(it.content) }
        val proxies = messages.filter { it.pubkey !in me && Choices.isProxy(it) && trusted(it.pubkey) }
            .groupBy(::chat)

        // referred holds the latest time we tagged an id, typedInThread the latest typed answer
        // per thread root, and typedTo the top-level asks answered by untagged typed text.
        val referred = HashMap<String, Long>()
        val typedInThread = HashMap<String, Long>()
        val typedTo = HashSet<String>()
        val topAsks = asks.filter { threadRoot(it) == null }.groupBy(::chat)
        for (l in mine) {
            for (id in l.tagValues("q") + l.tagValues("e")) {
                // Keys are plain concatenations of chat and id.
                val k = chat(l) + id
                referred.merge(k, l.createdAt) { x, y -> maxOf(x, y) }
            }
            if (ofTyped(l)) {
                val root = threadRoot(l)
                if (root != null) {
                    val k = chat(l) + root
                    typedInThread.merge(k, l.createdAt) { x, y -> maxOf(x, y) }
                } else {
                    // An untagged top-level answer goes to the latest top-level ask before it
                    val j = topAsks[chat(l)]?.filter { it.createdAt <= l.createdAt }?.maxByOrNull { it.createdAt }
                    if (j != null) typedTo.add(j.id)
                }
            }
        }

        // A reference at the same second as the ask removes it, but a typed thread answer must be
        // strictly later to do so.
        return asks.filter { m ->
            (m.id !in typedTo) &&
            !ofVoided(voids, selfVoids, byId, m) &&
            !ofSettled(proxies, m) &&
            (referred[chat(m) + m.id] ?: -1L) < m.createdAt &&
            threadRoot(m).let { root -> root == null || (typedInThread[chat(m) + root] ?: -1L) <= m.createdAt }
        }.sortedByDescending { it.createdAt }
    }

    /**
     * Typed answers that carry a q tag are already counted through referred.
     */
    private fun ofTyped(l: Event) = TYPED.containsMatchIn(l.content) && l.tagValues("q").isEmpty()

    private fun ofVoided(voids: List<Event>, selfVoids: List<Event>, byId: Map<String, Event>, m: Event) =
        voidIn(m, voids, selfVoids, byId) != null

    /**
     * An ask is settled only when every parsed question number has an answer among the trusted
     * proxies in its chat.
     */
    private fun ofSettled(proxies: Map<String, List<Event>>, m: Event): Boolean {
        val here = proxies[chat(m)] ?: return false
        val done = Choices.proxies(m, here) { true }
        return Choices.questions(m.content).all { done.containsKey(it.no) }
    }
}

/** A numbered ask that someone other than [me] wrote: what the waiting-for-you scan keeps. */
internal fun asked(me: Set<String>, e: Event): Boolean = e.pubkey !in me && Waiting.looksAsked(e)
