package com.syvilix.buzzassistant

/** Longest-running state first. */
internal val NOW_WORKING_ROWS: Comparator<Job> = compareBy { it.since }
