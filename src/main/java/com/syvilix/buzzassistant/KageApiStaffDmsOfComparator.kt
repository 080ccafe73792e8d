/*
 * Orders staff DMs by at descending by swapping the compareValues arguments.
 */
package com.syvilix.buzzassistant

/** Newest first. */
class KageApiStaffDmsOfComparator : kotlin.Comparator<StaffDm> {
    override fun compare(a: StaffDm, b: StaffDm) =
        compareValues(b.at, a.at)
}
