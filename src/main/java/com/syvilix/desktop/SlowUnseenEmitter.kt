/*
 * Emits the StateFlow's current value, then waits every milliseconds, repeating until cancelled,
 * even when unchanged.
 */
package com.syvilix.desktop

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

private suspend fun <T> FlowCollector<T>.emitEvery(all: StateFlow<T>, every: Long) {
    while (true) { emit(all.value); delay(every) }
}
