package com.syvilix.desktop

import com.syvilix.buzzassistant.SyncedSettings
import kotlinx.coroutines.flow.FlowCollector

/**
 * A null remote, or one with an equal or older stamp, leaves local settings untouched.
 */
class SettingsCollector(private val app: DesktopApp) : FlowCollector<SyncedSettings?> {
    override suspend fun emit(remote: SyncedSettings?) {
        // Remote settings win only when newer than the locally stored ones.
        if (remote != null && remote.at > app.prefs.long("settings_at")) app.applySettings(remote)
    }
}
