/*
 * Writes every emitted map to the waiting_ignored preference after converting it with
 * ReadState.seenToPrefs, storing the full map on each emission.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ReadState
import kotlinx.coroutines.flow.FlowCollector

class WaitingIgnoredCollector(private val app: DesktopApp) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(value: Map<String, Long>) {
        app.prefs.put("waiting_ignored", ReadState.seenToPrefs(value))
    }
}
