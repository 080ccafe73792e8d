package com.syvilix.desktop

import java.awt.event.WindowEvent

import kotlin.jvm.internal.Ref

/**
 * awaySince holds a millisecond timestamp, with zero meaning the window has focus or has not yet
 * lost it.
 */
internal class AwayFocusListener(
    private val awaySince: Ref.LongRef,
    private val app: DesktopApp,
) : java.awt.event.WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent) {
        // Lock when the window was away for more than a minute.
        if (awaySince.element > 0 &&
            System.currentTimeMillis() - awaySince.element > 60_000
        ) {
            app.lock.lockNow()
        }
        // Cleared after the check so a later focus gain without a loss in between cannot lock
        // again.
        awaySince.element = 0L
        app.setWindowFocused(true)
        // Set directly so the seen state is current before the next poll tick.
        app.seen.value = true
        // Don't mark-read over a lock screen.
        if (!app.lock.locked.value) app.markReadNow()
    }

    override fun windowLostFocus(e: WindowEvent) {
        app.setWindowFocused(false)
        // Starts the away timer that the next focus gain compares against the 60,000 ms limit.
        awaySince.element = System.currentTimeMillis()
    }
}
