package com.syvilix.desktop

import kotlinx.coroutines.delay

/** Startup popup, after an initial 30s quiet: shows what the updater reports once started.
 *  null = no popup. */
internal suspend fun startupPopup(app: DesktopApp) {
    delay(30_000)
    // Only a non-null report from confirmStarted raises a popup; it carries the brand name as
    // title.
    app.updater.confirmStarted()?.let { app.popup(Popup(Brand.name, it, null)) }
}
