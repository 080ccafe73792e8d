package com.syvilix.buzzassistant

/**
 * Tracks deleted messages so that live turns working on them can be stopped.
 */
class DeletedTurns {
    companion object {
        /** How long a deletion is remembered, in seconds. */
        const val WINDOW = 86_400L

        fun note(name: String, left: Int): String =
            zhEn("已叫停 $name；同一回合还有 $left 条没处理，要的话重发", "Stopped $name. $left more messages in the same turn weren't handled; resend them if needed")
    }

    private val deleted = HashMap<String, Long>() // deleted message id → earliest deletion time
    private val stopped = HashSet<String>()       // turnIds already stopped in response to a delete
    private val notSentAt = HashMap<String, Long>() // turnId → time it was marked not sent
    fun add(id: String, at: Long) {
        // Keeping the earliest time means a repeated add never extends how long the deletion is
        // remembered.
        deleted[id] = minOf(at, deleted[id] ?: at) // earliest proof a message is gone
    }

    /**
     * Allows the turn to be stopped again, but only once it has been seen after [at].
     */
    fun notSent(turnId: String, at: Long) {
        // Clearing the stopped mark lets toStop return this turn again after a later sighting.
        stopped.remove(turnId)
        notSentAt[turnId] = at
    }

    /** Number of the turn's messages that were not deleted. */
    fun stillThere(t: LiveTurn): Int = t.ids.count { it !in deleted }

    /**
     * Live turns that contain a deleted message and have not been stopped yet. Each returned turn
     * is marked as stopped.
     */
    fun toStop(turns: List<LiveTurn>, now: Long): List<LiveTurn> {
        // Deletions older than WINDOW are forgotten first; a turn holding only such ids no longer
        // qualifies.
        deleted.entries.removeAll { now - it.value > WINDOW }
        if (deleted.isEmpty()) return emptyList()
        // A turn marked not sent only counts again once it was seen after that mark.
        return turns.filter {
            it.endedAt == null &&
                it.chat != null &&
                it.ids.isNotEmpty() &&
                it.ids.any(deleted::containsKey) &&
                it.turnId !in stopped &&
                notSentAt[it.turnId]?.let { at -> it.lastSeen > at } ?: true
        }
            .onEach { stopped += it.turnId }
    }
}
