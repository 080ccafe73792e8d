/*
 * On dispose, detaches the given focus listener from the frame window, so it stops reacting once
 * the effect ends.
 */
package com.syvilix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class FocusListenerDisposer(
    private val window: FrameWindowScope,
    private val listener: AwayFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        window.window.removeWindowFocusListener(listener)
    }
}
