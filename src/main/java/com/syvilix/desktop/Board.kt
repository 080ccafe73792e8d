package com.syvilix.desktop

import com.syvilix.buzzassistant.Job

/** The jobs board as one snapshot. */
data class Board(
    val busy: Set<String> = emptySet(),
    val queued: Set<String> = emptySet(),
    val doing: Map<String, Pair<String, String>> = emptyMap(),
    val jobs: List<Job> = emptyList(),
    val badges: Map<String, Pair<Int, String>> = emptyMap(),
)
