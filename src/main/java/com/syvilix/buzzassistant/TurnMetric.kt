package com.syvilix.buzzassistant

// One reply's cost/token metrics. The token breakdown fields are optional.
data class TurnMetric(
    val id: String,
    val agent: String,
    val endSec: Long,            // turn end time
    val channelId: String?,
    val costUsd: Double?,
    val tokens: Long?,
    val model: String?,
    val input: Long? = null,
    val cacheRead: Long? = null,
    val cacheWrite: Long? = null,
    val output: Long? = null,
    val sessionTotal: Long? = null,
    val sessionId: String? = null,
    val stopReason: String? = null
) {
    // context = input + cacheRead + cacheWrite; null when none of them is known.
    val context: Long? get() = listOfNotNull(input, cacheRead, cacheWrite).takeIf { it.isNotEmpty() }?.sum()
}
