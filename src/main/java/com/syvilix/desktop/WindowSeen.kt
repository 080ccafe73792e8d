package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions

import java.awt.Frame

/** Whether the window can be seen right now: it is showing, not minimized,
 *  and at least one point sampled across its rectangle hit-tests to a window
 *  whose root owner is this one. Once the native lookup has thrown, the
 *  window is always reported as seen. **/
object WindowSeen {
    private val user32: User32Ext by lazy { Native.load("user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS) }

    private const val GA_ROOTOWNER = 3

    // Spacing between sampled points and inset from the window edges, in pixels.
    private const val STEP = 48
    private const val INSET = 12

    // Set after the first native failure; from then on the window counts as seen.
    private var failed = false

    /** Grid of sample points across the rectangle, column by column. **/
    internal fun points(left: Int, top: Int, right: Int, bottom: Int): List<Pair<Int, Int>> {
        // Evenly spaced from one inset edge to the other, or the middle when too narrow.
        fun along(from: Int, to: Int): List<Int> {
            val a = from + INSET
            val b = to - INSET
            // A rectangle no wider than twice INSET yields one midpoint sample.
            if (b <= a) return listOf((from + to) / 2)
            // Rounds up so no gap between samples exceeds STEP.
            val n = (b - a + STEP - 1) / STEP
            // Example: from 0 to 124 gives a=12, b=112, n=3, points 12, 45, 78, 112; both inset
            // edges are always included.
            return (0..n).map { a + (b - a) * it / n }
        }
        val ys = along(top, bottom)
        return along(left, right).flatMap { x -> ys.map { y -> x to y } }
    }

    fun now(window: Frame): Boolean {
        if (!window.isShowing || window.extendedState and Frame.ICONIFIED != 0) return false
        // Showing and not minimized is checked first, so failure never makes a hidden window count
        // as seen.
        if (failed) return true
        return try {
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            val r = WinDef.RECT()
            // A failed rectangle lookup counts as seen without setting failed.
            if (!user32.GetWindowRect(hwnd, r)) return true
            points(r.left, r.top, r.right, r.bottom).any { (x, y) ->
                // POINT passed by value: y in the high half, x in the low half.
                val at = user32.WindowFromPoint((y.toLong() shl 32) or (x.toLong() and 0xffffffffL))
                // Comparing root owners counts hits on owned popups or child windows as this
                // window.
                at != null && user32.GetAncestor(at, GA_ROOTOWNER)?.pointer == hwnd.pointer
            }
        } catch (e: Throwable) {
            // The flag is never reset, so later calls skip native lookups and report seen.
            failed = true
            ErrorLog.write("window seen failed", e)
            true
        }
    }

    private interface User32Ext : StdCallLibrary {
        fun WindowFromPoint(point: Long): WinDef.HWND?
        fun GetAncestor(hWnd: WinDef.HWND, flags: Int): WinDef.HWND?
        fun GetWindowRect(hWnd: WinDef.HWND, rect: WinDef.RECT): Boolean
    }
}
