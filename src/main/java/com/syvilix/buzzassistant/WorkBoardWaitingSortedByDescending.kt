package com.syvilix.buzzassistant

/** Most recent state change first. */
internal val WB_WAITING: Comparator<Job> = compareByDescending { it.since }
