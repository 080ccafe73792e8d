package com.syvilix.desktop

import androidx.compose.runtime.internal.StabilityInferred
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.zhEn
import java.awt.Window
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Save logic for AI pictures 🖼. Each save reports a line of text to its caller's surface; a save
 * to disk additionally hands back the saved file, so a caller can use [popupReport] to show a
 * floating notice with a "show in folder" action.
 */
object Pictures {

    /** Download [url] straight to disk — no dialog. */
    fun save(app: DesktopApp, url: String, report: (msg: String, savedFile: File?) -> Unit) {
        // Reported with no file, so popupReport treats it as in-flight and stays quiet.
        report(zhEn("正在下载…", "Downloading…"), null)
        app.scope.launch {
            val result = runCatching { app.savePicture(url) }
            // Reports go back on Main because callers update UI state from the callback.
            withContext(Dispatchers.Main) {
                result.onSuccess { f -> report(zhEn("已存到 ${f.path}", "Saved to ${f.path}"), f) }
                result.onFailure { failed(it, report) }
            }
        }
    }

    /**
     * Download the image [url] then open the native save-file dialog so the user can keep a copy
     * anywhere on disk. The temp file is deleted once the user has made a choice (saved or cancelled).
     */
    fun saveAs(app: DesktopApp, url: String, owner: Window?, report: (msg: String, savedFile: File?) -> Unit) {
        report(zhEn("正在下载…", "Downloading…"), null)
        app.scope.launch {
            val fetched = runCatching { app.fetchPicture(url) }   // (temp file, file extension) — switch to Main before any AWT call
            withContext(Dispatchers.Main) {
                fetched.onSuccess { (tmp, ext) ->
                    saveAsPicked({ dest ->
                        if (dest == null) {
                            // An empty message with no file signals cancellation; popupReport
                            // ignores it, but a status-line caller would clear its text.
                            tmp.delete(); report("", null)
                        } else app.scope.launch {
                            // The copy runs on app.scope rather than Main so a large file doesn't
                            // block the UI thread that invoked the dialog callback.
                            val sv = runCatching { tmp.copyTo(dest, overwrite = true) }
                            // Runs whether or not the copy succeeded, so the temp file never
                            // outlives the save attempt.
                            tmp.delete()
                            withContext(Dispatchers.Main) {
                                sv.onSuccess { f -> report(zhEn("已存到 ${f.path}", "Saved to ${f.path}"), f) }
                                sv.onFailure { failed(it, report) }
                            }
                        }
                    }, "LucasAI_${app.stamp()}.$ext", owner, zhEn("另存图片", "Save picture as"))
                }
                fetched.onFailure { failed(it, report) }
            }
        }
    }

    /** A `report` callback that pops a floating notice via `app.popup` instead of a status text
     *  line — only for saves that reached disk (`savedFile != null`) or failed; in-flight and
     *  cancelled statuses ("正在下载…" / "") don't warrant a notice. */
    fun popupReport(app: DesktopApp): (msg: String, savedFile: File?) -> Unit = { msg, savedFile ->
        when {
            savedFile != null -> {
                // Captured as a local so the click lambda holds the non-null File.
                val f = savedFile
                app.popup(Popup(zhEn("🖼 图片已存好", "🖼 Picture saved"), savedFile.path, null) { showInFolder(f) })
            }
            // Matches only because failed() builds its message with the same zhEn prefix; changing
            // that prefix in either place silently stops failure popups.
            msg.startsWith(zhEn("存不了", "Couldn't save")) ->
                app.popup(Popup(zhEn("🖼 图片存不了", "🖼 Couldn't save picture"), msg, null))
            else -> Unit   // in-flight / cancelled — stay quiet
        }
    }

    /** Open Explorer with [f] pre-selected. Best-effort, fire-and-forget; errors are ignored. */
    fun showInFolder(f: File) {
        // "/select," must stay a separate argument ahead of the path so Explorer highlights the
        // file instead of opening it.
        runCatching { Runtime.getRuntime().exec(arrayOf("explorer.exe", "/select,", f.absolutePath)) }
    }

    private fun failed(e: Throwable, report: (msg: String, savedFile: File?) -> Unit) {
        // Log the real cause and stack trace, then report a short message to the caller.
        ErrorLog.write("picture save failed", e)
        // Falls back to the exception's class name when it carries no message, so the report is
        // never just the prefix.
        report(zhEn("存不了：${e.message ?: e.javaClass.simpleName}", "Couldn't save: ${e.message ?: e.javaClass.simpleName}"), null)
    }
}
