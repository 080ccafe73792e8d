/*
 * For each person tagged in a question other than Lucas, finds their first message at or after it.
 * The window ends at Lucas's next non-reply message, unless the message is a reply to the
 * question.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

object Compare {
    fun answers(messages: List<Event>, question: Event, isLucas: (Event) -> Boolean): List<Event> {
        val asked = question.tagValues("p").filter { it != Config.LUCAS }.distinct()
        // At least two distinct people besides Lucas must be tagged.
        if (asked.size < 2) return emptyList()
        val sorted = messages.sortedBy { it.createdAt }
        // Example: question at 100 and a Lucas top-level message at 150 give cutoff 150. An answer
        // at 160 then counts only if its parent is the question. With no such Lucas message,
        // nothing is cut off.
        val cutoff = sorted
            .firstOrNull { it.createdAt > question.createdAt && isLucas(it) && !Threads.isReply(it) }
            ?.createdAt ?: Long.MAX_VALUE
        // People with no match are dropped, so the result can be shorter than asked, in asked
        // order.
        return asked.mapNotNull { pk ->
            sorted.firstOrNull {
                it.pubkey == pk && it.createdAt >= question.createdAt &&
                    it.id != question.id &&
                    (it.createdAt < cutoff || Threads.parentOf(it) == question.id)
            }
        }
    }
}
