/*
 * Tests the cost and quota arithmetic. parseTurnMetric reads one turn's JSON, and summarizeCost
 * totals turns by day, week, month and agent. UsageEstimate.week steps the weekly percent between
 * plan reports, officeUsageLines shows that estimate, and BudgetAlert grades a
 * PlanUsage.DailyBudget. Times are midnight UTC plus 36,000 seconds, so every turn lands at 10:00
 * on its day.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.ui.officeUsageLines
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Cost, the usage estimate between reports, and the daily budget alert. */
class UsageRulesTest {
    private val today = LocalDate.of(2026, 3, 4)
    private fun at(d: LocalDate) = d.atStartOfDay(ZoneOffset.UTC).toEpochSecond() + 36_000

    /**
     * Every turn carries the same token counts, so only the id, agent, day and cost vary.
     */
    private fun turn(id: String, agent: String, day: LocalDate, cost: String) = parseTurnMetric(id, agent, at(day),
        """{"channelId":"c","turn":{"inputTokens":1000,"cacheReadTokens":800,"cacheWriteTokens":100,"outputTokens":50,"totalTokens":1050,"costUsd":$cost}}""")!!

    @Test
    fun `turn metrics parse and sum by day, week and month, a re-delivered turn counting once`() {
        val first = turn("t1", "a", today, "0.5")
        assertEquals("c", first.channelId)
        assertEquals(100L, first.input) // cache reads and writes taken out of the input
        assertEquals(1050L, first.tokens)
        // Malformed JSON yields null instead of throwing.
        assertNull(parseTurnMetric("x", "a", 0, "{broken"))
        // t1 arrives twice, and only the second copy's 0.7 counts. t2 has a null cost, so it is
        // unpriced and adds nothing. It also falls ten days back, before this week and month.
        val s = summarizeCost(listOf(first, turn("t1", "a", today, "0.7"), turn("t2", "b", today.minusDays(10), "null")), ZoneOffset.UTC, today)
        assertEquals(0.7, s.today, 1e-9)
        assertEquals(0.7, s.week, 1e-9)
        assertEquals(0.7, s.month, 1e-9)
        assertEquals(1, s.unpriced)
        assertEquals(7, s.daily.size)
        // Agent a has one turn at 0.7 and 1050 tokens, because the duplicate t1 is merged.
        assertEquals(listOf(AgentCost("a", 0.7, 1050, 1, 0)), s.perAgent)
    }

    @Test
    fun `the weekly estimate steps above the last report by tokens seen since, below the next percent`() {
        val start = at(today.minusDays(2))
        fun m(id: String, end: Long, tokens: Long) = TurnMetric(id, "a", end, null, null, tokens, null)
        val ms = listOf(m("1", start + 10, 19_750), m("2", start + 500, 250))
        // Tokens logged after the given time lift the estimate above the reported 40, here to
        // 40.5.
        assertEquals(40.5, UsageEstimate.week(40, start + 100, start, ms)!!, 1e-9)
        // With 90,000 more tokens the estimate stops at 40.99, just under the next whole percent.
        assertEquals(40.99, UsageEstimate.week(40, start, start, ms + m("3", start + 600, 90_000))!!, 1e-9)
        // A reported 0% gives no estimate at all.
        assertNull(UsageEstimate.week(0, start, start, ms))
        // The office's line counts from when the week % last changed, not from the latest report.
        val usage = PlanUsage.parse("""{"seven_day":{"pct":40,"resets_at":"${Instant.ofEpochSecond(start + 7 * 86400)}"},"updated_at":${start + 900}}""")
        assertEquals("≈ 40.50%", officeUsageLines(usage, start + 100, ms, start + 900) { it }.first().value)
    }

    @Test
    fun `the budget alert goes LOW near today's share and shows the daily percent to one decimal`() {
        // Only agentLeft varies: 5.0 raises nothing, 2.5 is close enough to today's share for LOW,
        // and any negative is OUT.
        fun budget(agentLeft: Double) = PlanUsage.DailyBudget(3, 30, 42.9, 12.9, 0, PlanUsage.Light.GREEN, 40.9, agentLeft, null, 2.0, 0, false)
        assertNull(BudgetAlert.of(budget(5.0)))
        val low = budget(2.5)
        assertEquals(BudgetAlert.LOW, BudgetAlert.of(low))
        // The LOW text carries the daily percent to one decimal, 17.5% for these figures.
        assertTrue(BudgetAlert.text(low, BudgetAlert.LOW).contains("17.5%"))
        assertEquals(BudgetAlert.OUT, BudgetAlert.of(budget(-0.1)))
    }
}
