package com.syvilix.desktop

import kotlinx.coroutines.delay

/** Hourly update probe: checks for an update, then waits an hour, for as long as it runs. */
internal suspend fun hourlyUpdateCheck(app: DesktopApp) {
    while (true) {
        app.updater.check()
        // The first check runs at once; later ones follow an hour (3,600,000 ms) after the
        // previous check returns.
        delay(3_600_000)
    }
}
