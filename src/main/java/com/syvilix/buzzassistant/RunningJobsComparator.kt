package com.syvilix.buzzassistant

/**
 * Sort running background jobs by start time ascending — earliest at top.
 */
class RunningJobsComparator : Comparator<PlanUsage.Background> {
    /**
     * Equal start times compare as 0, so their order is left to the sort.
     */
    override fun compare(a: PlanUsage.Background, b: PlanUsage.Background): Int =
        compareValues(a.since, b.since)
}
