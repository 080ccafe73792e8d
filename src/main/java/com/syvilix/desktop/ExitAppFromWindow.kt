/*
 * Wraps the application scope as a no-argument callback that exits the whole application when
 * invoked.
 */
package com.syvilix.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitAppFromWindow(private val receiver: ApplicationScope) :
    () -> Unit {
    override fun invoke() {
        receiver.exitApplication()
    }
}
