/*
 * Clears app.dropTarget on dispose only if it still holds this exact flow, so a newer target stays
 * in place.
 */
package com.syvilix.desktop

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.flow.MutableStateFlow

class DropTargetReset(
    private val app: DesktopApp,
    private val flow: MutableStateFlow<*>,
) : DisposableEffectResult {
    override fun dispose() {
        if (app.dropTarget === flow) app.dropTarget = null
    }
}
