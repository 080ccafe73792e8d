/*
 * Makes a window fill its monitor in place through JNA User32. enter saves the window style and
 * outer rectangle, clears the caption and thick-frame bits, and sizes the window to the monitor
 * bounds. leave writes both saved values back. An entry in the weak map also marks the window as
 * full, so a second enter returns true and leave without enter does nothing.
 */
package com.syvilix.desktop

import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Window
import java.util.WeakHashMap

/**
 * **非独占全屏**：在窗口原地把它拉满所在显示器（去掉标题栏与可调边框），离开时按存档还原。
 * 通过 JNA 调 User32。
 */
object FullWindow {
    private const val WS_CAPTION = 0x00C00000      // 标题+边框两项式样的位集合
    private const val WS_THICKFRAME = 0x00040000
    private const val SWP_NOZORDER = 0x0004
    private const val SWP_NOOWNERZORDER = 0x0200
    private const val SWP_FRAMECHANGED = 0x0020    // 式样改动后发 WM_NCCALCSIZE，让框架重算
    private const val MONITOR_DEFAULTTONEAREST = 2

    /** 进全屏前的存档：窗口式样 + 外框矩形——还原时按值写回。 */
    private class Before(val style: Int, val rect: WinDef.RECT)

    // 弱引用键：窗口被释放后不会留在这
    private val before = WeakHashMap<Window, Before>()

    fun isFull(window: Window): Boolean = window in before

    /** 拉满 [window] 所在显示器。幂等（已在全屏 → true 不重复存档）；失败返回 false。 */
    fun enter(window: Window): Boolean {
        if (window in before) return true
        return runCatching {
            val u = User32.INSTANCE
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            val style = u.GetWindowLong(hwnd, WinUser.GWL_STYLE)
            val rect = WinDef.RECT()
            u.GetWindowRect(hwnd, rect)
            val info = WinUser.MONITORINFO()
            // The state is saved only after the monitor info is read, so this early false leaves
            // no entry behind.
            if (!u.GetMonitorInfo(u.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST), info).booleanValue())
                return@runCatching false
            before[window] = Before(style, rect)
            // Clearing these bits with and/inv keeps every other style flag, so leave can restore
            // the exact saved value.
            u.SetWindowLong(hwnd, WinUser.GWL_STYLE, style and (WS_CAPTION or WS_THICKFRAME).inv())
            val mon = info.rcMonitor
            // This call's boolean becomes what enter returns.
            u.SetWindowPos(hwnd, null, mon.left, mon.top, mon.right - mon.left, mon.bottom - mon.top,
                SWP_NOZORDER or SWP_NOOWNERZORDER or SWP_FRAMECHANGED)
        }.getOrDefault(false)
    }

    /** 退出全屏：写回样式与矩形还原。 */
    fun leave(window: Window) {
        // The entry is removed before the native calls, so the window counts as not full even if
        // the restore fails.
        val b = before.remove(window) ?: return
        runCatching {
            val u = User32.INSTANCE
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            u.SetWindowLong(hwnd, WinUser.GWL_STYLE, b.style)
            val r = b.rect
            u.SetWindowPos(hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
                SWP_NOZORDER or SWP_NOOWNERZORDER or SWP_FRAMECHANGED)
        }
    }
}
