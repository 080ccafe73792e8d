package com.syvilix.buzzassistant

/** A turn that was stopped because its message was deleted: who ran it, how many of its messages
 *  are still there, and when (seconds). */
data class StoppedNote(val agent: String, val left: Int, val at: Long)
