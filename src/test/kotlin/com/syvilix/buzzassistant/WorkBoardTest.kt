/*
 * Builds jobs from two owner asks sent to different agents with WorkBoard.jobs. It checks that
 * each job's state comes only from its own agent's reaction or turn note, and that
 * WorkBoard.waiting keeps only the stuck ask.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkBoardTest {
  @Test
  fun `each agent's job takes its state from its own mark or note, and a stuck note on your ask waits for you`() {
    val me = Config.LUCAS
    val alice = "a".repeat(64)
    val bob = "b".repeat(64)
    val now = 1_700_000_000L
    fun ask(id: String, at: Long, text: String, to: String) = Event(id, me, at, 1, listOf(listOf("p", to)), text, "")
    val draw = ask("e1", now - 600, "帮我画一下点位图", alice)
    val quote = ask("e2", now - 300, "麻烦报个价给客户", bob)
    val jobs = WorkBoard.jobs(
      listOf(draw, quote), setOf(me), mapOf(alice to listOf("Alice"), bob to listOf("Bob")),
      reactions = listOf(Reaction("r1", "e1", alice, "💬", now - 500)),
      deleted = emptySet(),
      notes = mapOf("e2" to mapOf(bob to TurnNote("e2", bob, "blocked", "", "哪个客户？", now - 200))),
      nowSec = now,
      dmAgent = { null },
    )
    // alice's speech-bubble reaction on e1 reads as working and bob's blocked note on e2 reads as
    // stuck; neither mark crosses over to the other ask.
    assertEquals(mapOf(alice to JobState.WORKING, bob to JobState.STUCK), jobs.associate { it.agent to it.state })
    assertEquals(listOf("e2"), WorkBoard.waiting(jobs).map { it.ev.id })
  }
}
