/*
 * Loops forever, refreshing app.seen from the window once per second until the coroutine is
 * cancelled.
 */
package com.syvilix.desktop

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

internal suspend fun pollSeen(app: DesktopApp, window: FrameWindowScope) {
    while (true) {
        app.seen.value = WindowSeen.now(window.window)
        delay(1_000)
    }
}
