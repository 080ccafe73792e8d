/*
 * Builds the tray menu: an open entry, a lock entry shown only when locking is enabled, a
 * separator and quit. Each label gives zhEn a Chinese and an English string.
 */
package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope

import com.syvilix.buzzassistant.zhEn

internal class TrayItems(
    private val label: String,
    private val app: DesktopApp,
    private val thisApplication: ApplicationScope,
    private val show: () -> Int,
) {
    @Composable
    fun MenuScope.Content() {
        // show's Int result is ignored here.
        Item(zhEn("打开 $label", "Open $label"), onClick = { show() })
        if (app.lock.enabled) Item(zhEn("立即锁定", "Lock now"), onClick = { app.lock.lockNow() })
        Separator()
        // Quit calls exitApplication on the given scope through a bound reference.
        Item(zhEn("退出", "Quit"), onClick = thisApplication::exitApplication)
    }
}
