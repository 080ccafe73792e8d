/*
 * Turns launch at Windows sign-in on or off through a value under the current user's Run key,
 * named after the brand, holding the quoted installed exe path followed by --tray.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/** Start with Windows. A per-user `Run` entry; no admin, no service. */
internal object Autostart {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private val NAME = Brand.name

    /** The installed exe when running under jpackage; null otherwise. */
    private val exe get() = System.getProperty("jpackage.app-path")

    fun isOn(): Boolean =
        runCatching { Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME) }
            .getOrDefault(false)

    fun set(on: Boolean) {
        try {
            if (on) {
                // Outside jpackage there is no exe path, so switching on silently does nothing.
                exe?.let {
                    Advapi32Util.registrySetStringValue(
                        WinReg.HKEY_CURRENT_USER, KEY, NAME, "\"$it\" --tray",
                    )
                }
            } else if (isOn()) {
                // Deletion is attempted only when isOn sees the value, and any registry failure is
                // logged rather than thrown.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, NAME)
            }
        } catch (e: Exception) {
            ErrorLog.write("autostart change failed", e)
        }
    }
}
