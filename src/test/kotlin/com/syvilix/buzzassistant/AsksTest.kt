/*
 * Checks two filters over chat events built in memory. Waiting.of keeps numbered ❓ asks to the
 * owner that are newer than Waiting.SINCE and not yet settled. Unreplied.of keeps recent messages
 * mentioning the owner that he has not answered in their thread. Unreplied.readIn decides which
 * messages count as read from a map of read marks.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The waiting-for-you list (numbered ❓ asks) and messages to the owner still unanswered. */
class AsksTest {
    private val owner = Company.LUCAS_AI.owner
    private val agent = "a".repeat(64)
    private val me = setOf(owner)
    /**
     * Every event is kind 9 with an empty signature; only the id, author, time, content and tags
     * matter to these filters.
     */
    private fun ev(id: String, by: String, at: Long, content: String, vararg tags: List<String>) =
        Event(id, by, at, 9, tags.toList(), content, "")

    @Test
    fun `an ask waits until quoted, answered in its thread or withdrawn by its author`() {
        val t = Waiting.SINCE + 1000
        val ask = "要定哪家？\n❓1. 用哪家？\nA. 甲\nB. 乙"
        val open = ev("q1", agent, t, ask, listOf("p", owner))
        val quoted = ev("q2", agent, t + 10, ask, listOf("p", owner))
        val withdrawn = ev("q3", agent, t + 20, ask, listOf("p", owner))
        val old = ev("q0", agent, Waiting.SINCE - 1, ask, listOf("p", owner))
        // q2 is settled by the owner's reply quoting it with a q tag. q3 is withdrawn by its
        // author with an e tag pointing at it. q0 is older than SINCE. That leaves only q1
        // waiting.
        val messages = listOf(
            open, quoted, withdrawn, old,
            ev("r1", owner, t + 30, "【回答】要定哪家？\n1. A：甲", listOf("q", "q2")),
            ev("v1", agent, t + 40, "【作废】已自己回", listOf("e", "q3", "", "reply")),
        )
        assertEquals(listOf(open), Waiting.of(messages, me))
        assertEquals(true, asked(me, open))
        // The same text from the owner, with no p tag to him, is not an ask for him.
        assertEquals(false, asked(me, ev("x", owner, t, ask)))
    }

    @Test
    fun `a message to the owner stays unreplied until he answers it in its chat`() {
        val now = 2_000_000_000L
        val waiting = ev("m1", agent, now - 100, "@Robin 报告好了")
        val answered = ev("m2", agent, now - 300, "@robin 要不要发？")
        val notToHim = ev("m3", agent, now - 50, "大家好")
        val tooOld = ev("m4", agent, now - 4 * 86_400, "@Robin 旧事")
        val reply = ev("r", owner, now - 200, "发吧", listOf("e", "m2", "", "root"))
        // The lower-case mention in m2 still counts, and the root-tagged reply r answers it. m3
        // has no mention, and m4 at four days old is outside the window.
        assertEquals(listOf(waiting), Unreplied.of(listOf(waiting, answered, notToHim, tooOld, reply), me, now))
        // The thread mark reads a reply; the chat mark does not on kage.
        val inThread = ev("m5", agent, now - 10, "ok", listOf("e", "m1", "", "root"))
        assertEquals(setOf("m5"), Unreplied.readIn(listOf(inThread), mapOf("m1" to now), kage = true))
        assertEquals(emptySet<String>(), Unreplied.readIn(listOf(inThread), mapOf(Config.CHANNEL to now), kage = true))
    }
}
