package com.syvilix.desktop

import java.awt.Frame

/** Restore a minimized window and raise it: a brief always-on-top bump
 *  brings it to the front, then the previous on-top setting is restored. */
object WindowRaise {
    /**
     * Clears only the minimized bit, so a maximized window stays maximized.
     */
    fun restored(state: Int): Int = state and Frame.ICONIFIED.inv()

    fun raise(window: Frame) {
        if (window.extendedState and Frame.ICONIFIED != 0) {
            window.extendedState = restored(window.extendedState)
        }
        val onTop = window.isAlwaysOnTop
        // Restoring onTop afterwards keeps a user's always-on-top choice intact.
        window.isAlwaysOnTop = true
        window.toFront()
        window.requestFocus()
        window.isAlwaysOnTop = onTop
    }
}
