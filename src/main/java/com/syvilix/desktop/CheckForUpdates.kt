package com.syvilix.desktop

/** Check for a newer release now. */
internal suspend fun checkForUpdates(app: DesktopApp) {
    // Passing true runs the check immediately on request.
    app.updater.check(true)
}
