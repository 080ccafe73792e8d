/*
 * Suspending identity predicate on Booleans; as a filter it passes only true.
 */
package com.syvilix.desktop

private val boardPauseFilter: suspend (Boolean) -> Boolean = { it }
