/*
 * Starts the desktop client: one switch runs a stopwatch and exits with its code, otherwise fonts,
 * language and Swing look are set, a single running copy is enforced, DesktopApp is built and a
 * Compose application shows a tray icon, a popup corner and the main window. Window visibility, a
 * raise counter and the last-use time are Compose state shared by the tray, the background
 * watchers and the window content. Closing the window only hides it. Any failure building the app
 * or running the composition goes to failedToStart, which logs, may roll back and exits with
 * status 1.
 */
package com.syvilix.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.Lang
import com.syvilix.buzzassistant.zhEn

import java.awt.GraphicsEnvironment
import java.io.File

import javax.swing.JOptionPane
import javax.swing.UIManager

import kotlin.system.exitProcess

import kotlinx.coroutines.Job

/**
 * Copies the bundled font-config resource into dataDir and points AWT's fontconfig property at
 * that copy so Chinese text can render; a missing resource returns early, and any exception is
 * swallowed so start-up goes on with default fonts.
 */
private fun useChineseCapableFonts() {
    try {
        val f = File(dataDir, "fontconfig-cjk.properties")
        val resource = DesktopApp::class.java.getResourceAsStream("/fontconfig-cjk.properties")
            ?: return
        val bytes = resource.use { stream -> stream.readBytes() }
        // Comparing bytes means the file is rewritten only when it is missing or differs from the
        // bundled one, not on every launch.
        if (!f.exists() || !f.readBytes().contentEquals(bytes)) {
            f.writeBytes(bytes)
        }
        System.setProperty("sun.awt.fontconfig", f.absolutePath)
    } catch (_: Exception) {
    }
}

fun main(args: Array<String>) {
    // If "--stop-watch" is anywhere in args, the process ends with StopWatch.main's return value
    // and none of the steps below run.
    if ("--stop-watch" in args) exitProcess(StopWatch.main())

    useChineseCapableFonts()
    // The saved language, or the system's, before the first dialog and before DesktopApp builds its texts.
    Lang.en = Lang.englishFor(Prefs(File(dataDir, "prefs.json")).string(Lang.KEY))

    // If the system look cannot be set, Swing keeps its default and start-up continues.
    try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) } catch (_: Throwable) {}

    // A failed acquire means another copy holds the instance; when askToShow returns true this
    // process just returns, otherwise the other copy is treated as stuck.
    if (!SingleInstance.acquire()) {
        if (SingleInstance.askToShow()) return

        val recover = JOptionPane.showConfirmDialog(
            null,
            zhEn(
                "${Brand.name} 已经在运行，但是没有回应。\n要把它关掉、重新打开吗？",
                "${Brand.name} is already running but not responding.\nClose it and open it again?",
            ),
            Brand.name,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE,
        )
        // Any answer but Yes, including closing the dialog, ends main without starting anything.
        if (recover != JOptionPane.YES_OPTION) return

        // Only a successful replaceStuck falls through to a normal start.
        if (!SingleInstance.replaceStuck()) {
            JOptionPane.showMessageDialog(
                null,
                zhEn(
                    "关不掉旧的 ${Brand.name}。请在工作管理员里结束「${Brand.name}」再打开。",
                    "Couldn't close the old ${Brand.name}. End “${Brand.name}” in Task Manager, then open it again.",
                ),
                Brand.name, JOptionPane.ERROR_MESSAGE,
            )
            return
        }
    }

    // failedToStart returns Nothing, so after this line app is always a built DesktopApp.
    val app = try { DesktopApp() } catch (e: Throwable) {
        failedToStart(e)
    }
    // "--tray" starts with the window hidden while the tray icon still appears.
    val startHidden = "--tray" in args
    try {
        application {
            val visible = remember { mutableStateOf(!startHidden) }
            val raise = remember { mutableIntStateOf(0) }
            // show bumps raise even when the window is already visible, so mainContent sees a new
            // value on every call.
            val show = remember { { visible.value = true; raise.intValue++ } }

            val settingsOpen = remember { mutableStateOf(false) }

            val searchFocus = remember { FocusRequester() }

            val tray = rememberTrayState()
            val unread by app.unread.collectAsState()
            val ready by app.ready.collectAsState()
            val locked by app.lock.locked.collectAsState()
            val disguiseId by app.disguiseIcon.collectAsState()
            val disguise = disguiseOf(disguiseId)
            val icon = disguisePainter(disguise)
            val label = disguise.label
            // With 3 unread the tooltip becomes "label · 3 new replies"; with 0 it is just the
            // label.
            val trayTip = if (unread > 0) zhEn(
                "$label · $unread 条新回复", "$label · $unread new replies",
            ) else label
            Tray(
                icon = icon,
                state = tray,
                tooltip = trayTip,
                onAction = { show() },
                menu = { with(TrayItems(label, app, this@application, show)) { Content() } },
            )

            PopupCorner(app, { show() })

            LaunchedEffect(Unit) { watchSingleInstance(show) }
            val shotPrompt by app.screenshotPrompt.collectAsState()
            // Keyed on both values, so each change to the prompt or to ready cancels the running
            // watcher and starts a new one.
            LaunchedEffect(shotPrompt, ready) { watchShotPrompt(shotPrompt, ready, app) }

            LaunchedEffect(Unit) { watchLock(app) }
            // Each sign-in (a switch, Join another, sign-out and in) brings a new relay, which needs the tray's hooks again.
            LaunchedEffect(ready) { watchTray(app) }
            // trackLastUsed, autoHide and the updater's idle check all read this one timestamp.
            val lastUsed = remember { mutableStateOf(System.currentTimeMillis()) }
            LaunchedEffect(Unit) { trackLastUsed(app, lastUsed) }
            LaunchedEffect(Unit) { autoHide(app, lastUsed, visible) }
            // Updates install themselves only after ten idle minutes, quietly when the window is hidden.
            LaunchedEffect(Unit) { app.updater.autoLoop({ System.currentTimeMillis() - lastUsed.value > 600_000L }, { !visible.value }) }

            val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
            // Pixel sizes are used directly as dp: a 1920×1040 area gives min(1240, 1651) = 1240
            // by min(820, 936) = 820, while 1366×728 gives 1174 by 655.
            val initialWidth = minOf(1240, (screen.width * 0.86).toInt()).dp
            val initialHeight = minOf(820, (screen.height * 0.90).toInt()).dp

            val windowState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                width = initialWidth,
                height = initialHeight,
            )
            val beforeFull = remember { mutableStateOf(WindowPlacement.Floating) }
            val fullScope = rememberCoroutineScope()
            val fullJob = remember { mutableStateOf<Job?>(null) }
            Window(
                onCloseRequest = {
                    visible.value = false
                    if (!app.prefs.bool("told_tray")) {
                        app.prefs.put("told_tray", true)
                        app.popup(
                            Popup(
                                zhEn("$label 还在运行", "$label is still running"),
                                zhEn(
                                    "在右下角托盘里，有新回复会通知你。要完全关掉：文件 → 退出，或右键托盘图标 → 退出。",
                                    "It's in the tray at the bottom right and will notify you of new replies. To quit completely: File → Quit, or right-click the tray icon → Quit.",
                                ),
                                null,
                            ),
                        )
                    }
                },
                state = windowState,
                visible = visible.value,
                title = if (unread > 0) "($unread) $label" else label,
                icon = icon,
                onPreviewKeyEvent = { mainKeys(app, this@application, ready, settingsOpen, visible, locked, searchFocus, it) },
            ) {
                mainContent(app, this@application, raise, visible, searchFocus, fullScope, windowState, ready, locked, fullJob, beforeFull, settingsOpen)
            }
        }
    } catch (e: Throwable) {
        failedToStart(e)
    }
}

private fun failedToStart(e: Throwable): Nothing {
    ErrorLog.write("start failed: $e")

    // runCatching turns any exception from the rollback into null, which is handled the same as a
    // rollback that returns null.
    val back = runCatching { Rollback.tryRollback(dataDir, "1.1.182") }.getOrNull()
    // The error dialog appears only when no rollback result came back; otherwise the process exits
    // without a message.
    if (back == null) {
        JOptionPane.showMessageDialog(
            null,
            zhEn(
                "${Brand.name} 启动失败：$e\n已经记录在 errors.log，请告诉 Claude。",
                "${Brand.name} failed to start: $e\nIt's been logged in errors.log. Please tell Claude.",
            ),
            Brand.name,
            JOptionPane.ERROR_MESSAGE,
        )
    }
    // Every path through failedToStart ends the process with status 1.
    exitProcess(1)
}
