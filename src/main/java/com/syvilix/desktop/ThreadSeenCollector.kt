/*
 * Merges emitted stamps into app.threadSeen, keeping each key's larger value, then saves the
 * result.
 */
package com.syvilix.desktop

import kotlinx.coroutines.flow.FlowCollector

class ThreadSeenCollector(private val app: DesktopApp) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(cur: Map<String, Long>) {
        // Monotonic max-merge.
        val add = cur.filter { (k, v) -> (app.threadSeen.value[k] ?: 0L) < v }
        // Equal or older stamps are dropped (stored 5: incoming 3 or 5 ignored, 7 kept), so
        // nothing is saved.
        if (add.isEmpty()) return
        app.threadSeen.value = app.threadSeen.value + add
        app.saveThreadSeen()
    }
}
