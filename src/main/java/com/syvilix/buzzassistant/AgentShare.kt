package com.syvilix.buzzassistant

/** One agent's share of the run: the turns it took, the tokens it used, its cost, and its [share]. */
data class AgentShare(val agent: String, val turns: Int, val tokens: Long, val costUsd: Double, val share: Double)
