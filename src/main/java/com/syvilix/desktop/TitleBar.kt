package com.syvilix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.awt.Window

/**
 * Paints the native Windows title bar (dark mode, caption, border and text colours)
 * through DwmSetWindowAttribute.
 */
object TitleBar {
    // Loaded lazily; null when dwmapi can't be loaded (e.g. not on Windows).
    private val dwm: Dwm? by lazy { runCatching {
        Native.load("dwmapi", Dwm::class.java, W32APIOptions.DEFAULT_OPTIONS) }.getOrNull() }

    /** Binding for dwmapi's DwmSetWindowAttribute. */
    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    private const val DARK_MODE = 20            // DWMWA_USE_IMMERSIVE_DARK_MODE
    private const val DARK_MODE_OLD = 19        // pre-20H1 attribute number
    private const val BORDER_COLOR = 34         // DWMWA_BORDER_COLOR
    private const val CAPTION_COLOR = 35        // DWMWA_CAPTION_COLOR
    private const val TEXT_COLOR = 36           // DWMWA_TEXT_COLOR

    /** COLORREF is 0x00BBGGRR, the opposite byte order to Compose's Color. */
    private fun colorRef(c: Color): Int {
        val argb = c.toArgb()
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // Example: opaque red toArgb() is 0xFFFF0000, with r=0xFF, g=0, b=0, giving COLORREF
        // 0x000000FF. Alpha is dropped.
        return (b shl 16) or (g shl 8) or r
    }

    /** Applies dark mode and the caption/border/text colours to [window]; failures are only logged. */
    fun apply(window: Window, caption: Color, text: Color, dark: Boolean) {
        val api = dwm ?: return                 // dwmapi not available
        try {
            // The window needs a native peer for the pointer, so this is expected to run after the
            // window is shown. Any throw lands in the catch.
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            // The value is a 4-byte BOOL, which is why every call passes size 4.
            val on = IntByReference(if (dark) 1 else 0)
            // Fall back to the older attribute number when 20 is rejected.
            if (api.DwmSetWindowAttribute(hwnd, DARK_MODE, on, 4) != 0)
                api.DwmSetWindowAttribute(hwnd, DARK_MODE_OLD, on, 4)
            api.DwmSetWindowAttribute(hwnd, CAPTION_COLOR, IntByReference(colorRef(caption)), 4)
            // The border reuses the caption colour, so the frame edge matches the caption bar.
            api.DwmSetWindowAttribute(hwnd, BORDER_COLOR, IntByReference(colorRef(caption)), 4)
            api.DwmSetWindowAttribute(hwnd, TEXT_COLOR, IntByReference(colorRef(text)), 4)
        } catch (t: Throwable) {
            ErrorLog.write("title bar colour failed", t)
        }
    }
}
