package com.syvilix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Per-chat seen stamps: monotonic-max merge so an older mark can't regress a newer one. */
class SeenAtCollector(private val app: DesktopApp) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(incoming: Map<String, Long>) {
        val cur = app.seenAt.value
        // Keys absent locally count as 0, so any positive stamp is new; equal or older stamps are
        // dropped.
        val gains = incoming.filter { (k, v) -> v > (cur[k] ?: 0L) }
        // Skipping here avoids a prefs write when nothing advanced.
        if (gains.isEmpty()) return
        app.seenAt.value = cur + gains
        app.prefs.put("seen_at", app.seenAt.value.mapValues { it.value.toString() })
    }
}
