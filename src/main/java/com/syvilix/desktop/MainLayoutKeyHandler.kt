/*
 * Turns a key event into at most one close action over Compose state held by the caller or by app,
 * so repeated Escape presses peel layers off one at a time. The handler keeps no state of its own,
 * and the Boolean it returns tells the caller whether the key was consumed.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Esc closes the topmost open layer, checked innermost first (viewer, waiting
 *  list, unread threads, open job, profile, DM popups, office DM, office
 *  full-screen, panel), and finally clears the channel search. The event is
 *  consumed only when something was actually closed or cleared. */
internal class MainLayoutKeyHandler(
    private val app: DesktopApp,
    private val viewing: MutableState<String?>,
    private val dmPopThread: MutableState<String?>,
    private val dmPop: MutableState<String?>,
    private val officeDm: State<String?>,
    private val officeFull: MutableState<Boolean>,
    private val panel: MutableState<Panel?>,
    private val query: MutableState<String>,
) : (KeyEvent) -> Boolean {
    /**
     * Only KeyDown is handled, so the KeyUp of the same press returns false and cannot close a
     * second layer.
     */
    override fun invoke(e: KeyEvent): Boolean =
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape) {
            // The when takes only the first true branch, so branch order sets priority; for
            // example, with both a viewer and a panel open, one Escape clears only viewing.
            when {
                viewing.value != null -> {
                    viewing.value = null
                    true
                }
                app.showWaiting.value -> {
                    app.showWaiting.value = false
                    true
                }
                app.showUnreadThreads.value != null -> {
                    app.showUnreadThreads.value = null
                    true
                }
                app.openJob.value != null -> {
                    app.openJob.value = null
                    true
                }
                app.profileOf.value != null -> {
                    app.profileOf.value = null
                    true
                }
                dmPopThread.value != null -> {
                    dmPopThread.value = null
                    true
                }
                dmPop.value != null -> {
                    dmPop.value = null
                    true
                }
                // The check reads the read-only State, which has no setter, so the write goes
                // through app.officeDm.
                officeDm.value != null -> {
                    app.officeDm.value = null
                    true
                }
                officeFull.value -> {
                    officeFull.value = false
                    true
                }
                panel.value != null -> {
                    panel.value = null
                    true
                }
                // With no layer open and an empty query, returning false leaves the event
                // unconsumed.
                query.value.isEmpty() -> false
                else -> {
                    query.value = ""
                    true
                }
            }
        } else {
            false
        }
}
