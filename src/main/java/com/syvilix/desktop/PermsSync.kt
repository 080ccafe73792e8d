package com.syvilix.desktop

import com.syvilix.buzzassistant.ChannelTopic
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageTopicPerms
import kotlinx.coroutines.delay

/** When the topic list changes, waits a few seconds and then syncs the topic permissions
 *  to the relay; failures are ignored. */
class PermsSync(private val app: DesktopApp) {
    /**
     * The topics argument is never read; the sync always uses the current relay, keys and company
     * relay endpoint, so any emission triggers a full sync.
     */
    suspend operator fun invoke(topics: List<ChannelTopic>) {
        delay(3000)
        try { KageTopicPerms.sync(app.relay, KageApi(app.http), Company.current.relayHttp, app.keys) } catch (_: Throwable) {}
    }
}
