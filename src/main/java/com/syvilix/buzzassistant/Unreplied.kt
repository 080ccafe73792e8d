package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

// Messages to the owner that still have no answer, derived from the timeline.
object Unreplied {
    // Words an @-mention may use for the owner; a letter or digit right after the
    // word rules the match out.
    val BOSS_WORDS = listOf("boss", "老板", "老闆")

    // True when some line opens with "@" followed by one of the names.
    fun toLucas(content: String, names: Set<String> = setOf("Robin")): Boolean =
        content.lineSequence().any { l ->
            val line = l.trimStart()
            // Blank names are skipped, since "@" alone would otherwise match any line opening with
            // "@".
            names.any { it.isNotBlank() && line.startsWith("@$it", ignoreCase = true) }
        }

    // True when the event p-tags one of us and some line @-mentions a boss word
    // without also opening with an @-mention of any of the others.
    fun atHim(m: Event, me: Set<String>, others: Set<String>): Boolean {
        // Without a p tag naming one of us the content is not even read.
        if (m.tagValues("p").none { it in me }) return false
        return m.content.lineSequence().any { raw ->
            val l = raw.trimStart()
            // The character at w.length + 1 is the one after "@" plus the word, so "@bossy" fails
            // while "@boss," and "@boss" at line end pass.
            BOSS_WORDS.any { w ->
                l.startsWith("@$w", true) && l.getOrNull(w.length + 1)?.isLetterOrDigit() != true
            } && others.none { o -> o.isNotBlank() && l.startsWith("@$o", ignoreCase = true) }
        }
    }

    // Ids of items already read: the chat mark or the thread mark is at or after the
    // item. On kage, items inside a thread count only by their thread mark.
    fun readIn(
        items: List<Event>,
        marks: Map<String, Long>,
        kage: Boolean = Company.current != Company.LUCAS_AI,
    ): Set<String> = items.filter { m ->
        val root = m.threadRoot()
        // A missing or short h tag falls back to Config.CHANNEL; no mark counts as 0, so nothing
        // is read by default.
        val chatRead = if (kage && root != null) 0L else marks[m.tag("h")?.getOrNull(1) ?: Config.CHANNEL] ?: 0L
        // Either mark alone suffices: an item is read when the higher of the two reaches its
        // createdAt, ties included.
        val bubbleRead = if (root != null) marks[root] ?: 0L else 0L
        maxOf(chatRead, bubbleRead) >= m.createdAt
    }.map { it.id }.toSet()

    // Marks with the thread marks merged in, each kept at least as high as the
    // existing mark under the same key.
    fun marksWith(marks: Map<String, Long>, threadSeen: Map<String, Long>): Map<String, Long> =
        if (threadSeen.isEmpty()) marks
        else marks + threadSeen.mapValues { (root, t) -> maxOf(t, marks[root] ?: 0L) }

    /**
     * Returns unanswered messages to the owner, newest first; others null turns off the boss-word
     * check.
     */
    fun of(messages: List<Event>, me: Set<String>, nowSec: Long,
           dmWith: (String) -> String? = { null },
           days: Int = 3, names: Set<String> = setOf("Robin"),
           others: Set<String>? = null): List<Event> {
        // Replies are looked for only among our own messages in the same list.
        val mine = messages.filter { it.pubkey in me }
        // HashSet.add returns false on a repeat, which drops every older DM from a chat already
        // kept.
        val dmSeen = HashSet<String>() // DM chats whose newest item has already been kept
        return messages
            .filter { it.pubkey !in me && nowSec - it.createdAt <= days * 86400L }
            .filterNot { it.content.startsWith("📱 Robin 从") }
            // Addressed to the owner by name, by a boss word, or sent in his DM with the sender.
            .filter {
                // The names are removed from others so that an owner name listed there cannot
                // cancel a boss-word match.
                toLucas(it.content, names)
                    || others != null && atHim(it, me, others - names)
                    || dmWith(it.tag("h")?.getOrNull(1) ?: Config.CHANNEL) == it.pubkey
            }
            .filter { m ->
                val chat = m.tag("h")?.getOrNull(1) ?: Config.CHANNEL
                // A threadless message is its own thread root, so a reply rooted at its id counts
                // as an answer.
                val t = m.threadRoot() ?: m.id
                // DM: any later message of ours in the chat answers it
                val dm = dmWith(chat) == m.pubkey
                // Otherwise a later message of ours in the same chat that quotes or
                // references it, or sits in its thread.
                mine.none { r ->
                    r.createdAt > m.createdAt && (r.tag("h")?.getOrNull(1) ?: Config.CHANNEL) == chat &&
                        (dm || r.tagValues("q").contains(m.id) || r.tagValues("e").contains(m.id) ||
                         (r.threadRoot() ?: "") == t
                         // both threadless: a message of ours that p-tags the sender counts as the answer
                         || (m.threadRoot() == null && r.threadRoot() == null && r.tagValues("p").contains(m.pubkey)))
                }
            }
            .sortedByDescending { it.createdAt }
            // only the newest unreplied DM per chat stays
            .filter { m -> toLucas(m.content, names) || others != null && atHim(m, me, others - names)
                || dmWith(m.tag("h")?.getOrNull(1) ?: Config.CHANNEL) != m.pubkey
                || dmSeen.add(m.tag("h")?.getOrNull(1) ?: Config.CHANNEL) }
    }
}
