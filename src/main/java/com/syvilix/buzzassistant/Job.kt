/*
 * Holds one event's job status (agent, sender, JobState, optional note, timestamp), with defaults
 * for queue count and flags.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

data class Job(
    val ev: Event,
    val agent: String,
    val from: String,
    val state: JobState,
    val note: TurnNote?,
    val since: Long,
    val queue: Int = 0,
    val ask: Boolean = true,
    val waitingYou: Boolean = false,
    val stale: Boolean = false,
)
