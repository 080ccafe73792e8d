/*
 * Asks the user for a save location and passes the chosen File, or null on cancel, to onPicked
 * after leaving dialogThread. Any exception on the native path falls back to AWT's FileDialog, and
 * a successful native pick updates NativeFiles.lastDir, the next dialog's starting folder.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.zhEn
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.WString
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import kotlinx.coroutines.withContext

/**
 * "另存为"的选路步骤，Windows 走 comdlg32 的 GetSaveFileNameW，整段在 dialogThread 上执行。
 *
 * 对话框定位到上次保存目录，没有则用 ~/Downloads（存在时）。原生对话框出错时记日志并退回 AWT 的 FileDialog。
 */
suspend fun saveAsPicked(
    onPicked: (File?) -> Unit,
    defaultName: String,
    owner: Window?,
    title: String,
) {
    val chosen =
        withContext(NativeFiles.dialogThread) {
            runCatching {
                // For "report.csv" ext is "csv"; a name without a dot gives an empty ext, which
                // drops the extension filter and leaves lpstrDefExt null.
                val ext = defaultName.substringAfterLast('.', "")
                val filter =
                    (if (ext.isNotEmpty()) {
                        zhEn("${ext.uppercase()}$ext", "${ext.uppercase()}$ext")
                    } else {
                        ""
                    }) +
                        zhEn("", "")
                // Two bytes per UTF-16 char plus one extra char; clear() zeroes it, so the string
                // ends in a NUL after the write.
                val filterMem = Memory((filter.length + 1L) * 2).apply {
                    clear()
                    write(0, filter.toCharArray(), 0, filter.length)
                }
                // Holds 32,768 chars, matching nMaxFile; the dialog writes the chosen path back
                // into this buffer.
                val nameBuf = Memory(32_768L * 2).apply { clear() }
                nameBuf.write(0, defaultName.toCharArray(), 0, defaultName.length)
                val dir = NativeFiles.lastDir ?: File(
                    System.getProperty("user.home"),
                    "Downloads",
                ).takeIf { it.isDirectory }
                val ofn = NativeFiles.OpenFileName().apply {
                    // Native.getWindowPointer needs a displayable window; otherwise the dialog
                    // gets no owner.
                    hwndOwner = if (owner?.isDisplayable == true) Native.getWindowPointer(owner) else null
                    lpstrFilter = filterMem
                    lpstrFile = nameBuf
                    nMaxFile = 32_768
                    lpstrInitialDir = dir?.let { WString(it.absolutePath) }
                    lpstrTitle = WString(title)
                    lpstrDefExt = ext.takeIf { it.isNotEmpty() }?.let { WString(it) }
                    // OFN_EXPLORER | OFN_PATHMUSTEXIST | OFN_NOCHANGEDIR | OFN_OVERWRITEPROMPT
                    Flags = 0x8080A
                    lStructSize = size()
                }
                // A false return, as on cancel, yields null without touching lastDir.
                if (!NativeFiles.comdlg.GetSaveFileNameW(ofn)) {
                    null
                } else {
                    // Reads the whole buffer and keeps the text before the first NUL.
                    val path = String(nameBuf.getCharArray(0, 32_768)).substringBefore(0.toChar())
                    File(path).also { NativeFiles.lastDir = it.parentFile }
                }
            }.getOrElse { e ->
                ErrorLog.write("native save dialog failed", e)
                // The owner is passed only if it is a Frame; a null file means the dialog was
                // cancelled.
                FileDialog(owner as? Frame, title, FileDialog.SAVE).apply {
                    file = defaultName
                    isVisible = true
                }.let { dlg -> dlg.file?.let { File(dlg.directory, it) } }
            }
        }
    onPicked(chosen)
}
