/*
 * Checks how Office.build turns agent keys, their jobs and an optional PlanUsage into an ordered
 * roster of poses, display names, ask counts and status lines. It also checks how SleepRota hands
 * out a fixed number of beds as time passes. Every build gets the same two jobs, so only the plan
 * argument differs between the normal run and the quota-exhausted run.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The office roster: where each agent is and what they show, from their jobs and the plan's quota. */
class OfficeTest {
    private val owner = Company.LUCAS_AI.owner
    private val t = 1_800_000_000L
    /**
     * Every job wraps the same event text, so any agent's status line can be matched against the
     * bracketed title.
     */
    private fun job(id: String, agent: String, state: JobState, waitingYou: Boolean = false) =
        Job(Event(id, owner, t, 9, emptyList(), "【Build the report】 today", ""), agent, owner, state, null, t, waitingYou = waitingYou)

    @Test
    fun `working agents come first, an ask waiting for you shows on its agent, and an exhausted quota rests the waiting but not the working`() {
        // Agent c has no job, so it is the one left resting in both builds.
        val jobs = listOf(job("1", "a", JobState.NONE, waitingYou = true), job("2", "b", JobState.WORKING))
        fun build(plan: PlanUsage?) =
            Office.build(listOf("c", "a", "b"), { it }, { it.uppercase() }, null, jobs, LiveState(), plan, t + 60)

        val people = build(null)
        assertEquals(
            listOf("b" to Office.Pose.WORKING, "a" to Office.Pose.WAITING, "c" to Office.Pose.RESTING),
            people.map { it.pk to it.pose },
        )
        assertEquals(listOf("B", "A", "C"), people.map { it.name })
        assertEquals(listOf(0, 1, 0), people.map { it.asks })
        assertEquals(jobs[1], people[0].job)
        assertTrue(people[1].line.startsWith(TaskBoard.State.WAITING_YOU.label) && "Build the report" in people[1].line)

        // With this plan, Office.build rests the waiting agent a but keeps b working, and a's line
        // becomes the quota message instead of its ask.
        val halted = build(PlanUsage("max", PlanUsage.Window(90, 0), null, null, t))
        assertEquals(listOf(Office.Pose.WORKING, Office.Pose.RESTING, Office.Pose.RESTING), halted.map { it.pose })
        assertEquals(zhEn("额度停", "Out of quota"), halted.first { it.pk == "a" }.line)
    }

    @Test
    fun `the beds go to the resting in turn, and a woken one waits before sleeping again`() {
        val rota = SleepRota(2)
        assertEquals(mapOf("a" to 0, "b" to 1), rota.turns(listOf("a", "b", "c"), 0).inBed)
        // a and b wake; c takes a bed, and the other stays empty while they cool off.
        assertEquals(mapOf("c" to 0), rota.turns(listOf("a", "b", "c"), SleepRota.SLEEP_MS).inBed)
        // Once both the sleep and the awake periods have passed, a and b have cooled off and take
        // their beds back in the same order.
        val later = SleepRota.SLEEP_MS + SleepRota.AWAKE_MS
        assertEquals(mapOf("a" to 0, "b" to 1), rota.turns(listOf("a", "b", "c"), later).inBed)
    }
}
