package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/** hides own window from screen capture via SetWindowDisplayAffinity:
 *  WDA_EXCLUDEFROMCAPTURE first, WDA_MONITOR when that is refused */
object CaptureGuard {
    private const val WDA_NONE = 0x0
    private const val WDA_MONITOR = 0x1
    private const val WDA_EXCLUDEFROMCAPTURE = 0x11

    private interface User32Ext : StdCallLibrary {
        fun SetWindowDisplayAffinity(hWnd: WinDef.HWND, affinity: Int): Boolean
    }
    /**
     * Lazy, so the library loads on the first apply and a load failure is caught and logged there.
     */
    private val user32: User32Ext by lazy {
        Native.load("user32", User32Ext::class.java, W32APIOptions.DEFAULT_OPTIONS)
    }

    fun apply(window: Window, on: Boolean) {
        // Only Windows has display affinity; elsewhere there is nothing to hide from.
        if (!(System.getProperty("os.name") ?: "").startsWith("Windows")) return
        try {
            // Needs a displayable window to get a native handle. Any failure is logged and never
            // thrown to the caller.
            val hwnd = WinDef.HWND(com.sun.jna.Native.getWindowPointer(window))
            if (!on) { user32.SetWindowDisplayAffinity(hwnd, WDA_NONE); return }
            // When exclusion is refused, fall back to monitor-only affinity. The result of that
            // fallback is not checked.
            val ok = user32.SetWindowDisplayAffinity(hwnd, WDA_EXCLUDEFROMCAPTURE)
            if (!ok) user32.SetWindowDisplayAffinity(hwnd, WDA_MONITOR)
        } catch (e: Throwable) { ErrorLog.write("capture guard failed", e) }
    }
}
