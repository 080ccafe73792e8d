/*
 * Writes every emitted map to the mention_opened preference after converting it with
 * ReadState.seenToPrefs, storing the full map on each emission.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ReadState
import kotlinx.coroutines.flow.FlowCollector

class MentionOpenedCollector(private val app: DesktopApp) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(value: Map<String, Long>) {
        app.prefs.put("mention_opened", ReadState.seenToPrefs(value))
    }
}
