package com.syvilix.buzzassistant

import java.util.Locale

/**
 * Estimate usage between reports.
 * Single rule: % = baseline (last reported) + fraction of the new week's tokens seen since.
 * Tokens only scale the step above the anchor (last reported %), so calibration never
 * collapses the cumulative % —
 * known limit: falls behind when real consumption is non-linear (bursts).
 */
object UsageEstimate {

    /** Weekly-estimate progress in US locale (dot, never comma). */
    fun pct2(v: Double) = "%.2f".format(Locale.US, v)

    /**
     * Returns pct plus a fraction below 1, so for pct 40 the result stays within 40.0 to 40.99
     * until the next report raises pct.
     */
    fun week(
        pct: Int, changedAt: Long, weekStart: Long, metrics: Collection<TurnMetric>,
    ): Double? {
        if (pct < 1) return null                  // no baseline yet → no guess
        // one entry per id; a later duplicate replaces the earlier one
        val ms = metrics.associateBy { it.id }.values
        // new week = turns whose billing window ends on/after weekStart,
        // not only those after the changedAt boundary
        val week = ms.filter { it.endSec >= weekStart }
        val total = week.sumOf { it.tokens ?: 0L }
        if (total <= 0L) return null              // % known but tokens not known
        // Example: 20000 week tokens at 40% gives 500 tokens per percent; 250 tokens since
        // changedAt then adds 0.5.
        val perPct = total.toDouble() / pct       // tokens ≈ 1% usage
        val since = week.filter { it.endSec > changedAt }.sumOf { it.tokens ?: 0L }
        // The cap keeps the estimate below pct + 1, and the floor keeps it from dropping below the
        // reported value.
        return (pct + (since / perPct).coerceIn(0.0, 0.99))  // next whole % only from a report
    }

}
