package com.syvilix.buzzassistant

/**
 * Extrapolation from what the model spent this week. Main unit = % of the daily share
 * of the 7-day limit, derived from tokens/% (same scale as [UsageEstimate], an estimate, not normative).
 */
object UsageForecast {
    const val HOUR = 3600L

    data class Forecast(
        val perHourDayPct: Double,      // % of daily share spent per hour
        val runOutAt: Long?,            // epoch s; null = won't run out before refill anyway
        val alreadyOut: Boolean,        // daily share already used up
        val days: List<Double>,         // % of daily share spent each elapsed day (chart)
    )

    fun of(
        week: PlanUsage.Window, b: PlanUsage.DailyBudget, metrics: Collection<TurnMetric>, now: Long,
    ): Forecast? {
        if (week.pct < 1 || week.resetsAt == 0L) return null   // no weekly data yet
        /**
         * Rounds resetsAt to the nearest minute before stepping back seven days, so a reset
         * stamped 29 s early or late lands on the same week start.
         */
        val start = (week.resetsAt + 30) / 60 * 60 - 7 * 24 * 3600L
        // same grid as [UsageEstimate]: token billing window inside [start, resetsAt]
        val turns = metrics.associateBy { it.id }.values
            .filter { it.endSec >= start && (it.tokens ?: 0L) > 0 }
        val total = turns.sumOf { it.tokens ?: 0L }
        if (total <= 0L) return null
        val perPct = total.toDouble() / week.pct   // tokens ≈ 1% of weekly usage

        fun ofDayPct(from: Long, to: Long) = turns.filter { it.endSec in from until to }
                .sumOf { it.tokens ?: 0L } / perPct * 7          // tokens → % of daily share
        /**
         * Buckets are half-open whole days counted from start, with day 1 starting at start.
         */
        val days = (1..b.day).map { d -> ofDayPct(start + (d - 1) * 86400L, start + d * 86400L) }
        /**
         * The until bound becomes now + 1, so a turn ending exactly at now is counted.
         */
        val pace = ofDayPct(now - HOUR, now + 1L)     // % of daily share over the last hour
        val left = b.agentLeftPct * 7
        // refill arrives before you empty with current pace → no finish line to predict,
        // better say so than print an absurd far-off limit date.
        val runOut = if (left <= 0.0 || pace < 0.05) null
        else (now + left / pace * HOUR).toLong().takeIf { it < b.nextAddAt }
        return Forecast(pace, runOut, left <= 0.0, days)
    }
}
