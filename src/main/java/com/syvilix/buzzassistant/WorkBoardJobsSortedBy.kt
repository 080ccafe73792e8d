package com.syvilix.buzzassistant

/** Oldest job event first. */
internal val WORKBOARD_JOBS_ROWS: Comparator<Job> = compareBy { it.ev.createdAt }
