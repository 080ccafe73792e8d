/*
 * Persists the catch-up resume point: save stores it, load reads it back.
 */
package com.syvilix.buzzassistant

/** 补拉断点的持久化。*/
interface CatchUpStore {
    fun load(): Long
    fun save(from: Long)
}
