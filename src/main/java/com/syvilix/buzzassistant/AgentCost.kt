package com.syvilix.buzzassistant

/** One agent's row in the balance: its cost, tokens and turns, and how many of its turns were unpriced. */
data class AgentCost(val agent: String, val costUsd: Double, val tokens: Long, val turns: Int, val unpriced: Int)
