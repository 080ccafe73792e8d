/*
 * Renders the window's main content inside DesktopTheme. Content reads the theme, look and style
 * states, so a change to any of them recomposes the themed tree. Every other value is forwarded to
 * MainContent unchanged. The MutableState holders are passed as the same objects, so MainContent
 * works on the state this class was given.
 */
package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import com.syvilix.buzzassistant.ui.Appearance

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ThemeBlock(
    private val window: FrameWindowScope,
    private val theme: androidx.compose.runtime.State<String>,
    private val look: androidx.compose.runtime.State<String>,
    private val style: androidx.compose.runtime.State<String>,
    private val visible: MutableState<Boolean>,
    private val drop: FileDropTarget,
    private val app: DesktopApp,
    private val searchFocus: FocusRequester,
    private val fullScope: CoroutineScope,
    private val windowState: WindowState,
    private val ready: androidx.compose.runtime.State<Boolean>,
    private val locked: androidx.compose.runtime.State<Boolean>,
    private val gf: androidx.compose.runtime.State<Boolean>,
    private val aliases: androidx.compose.runtime.State<Map<String, String>>,
    private val fullJob: MutableState<Job?>,
    private val beforeFull: MutableState<WindowPlacement>,
    private val settingsOpen: MutableState<Boolean>,
) {
    /**
     * Reading theme, look and style here makes this composable recompose when any of them changes.
     */
    @Composable
    fun Content() {
        DesktopTheme(
            resolved = theme.value,
            appearance = try {
                // valueOf needs an exact, case-sensitive constant name and throws otherwise. Any
                // failure falls back to SYSTEM instead of breaking composition.
                Appearance.valueOf(look.value)
            } catch (_: Throwable) {
                Appearance.SYSTEM
            },
            style = style.value,
            showcase = false,
        ) {
            // The State objects are passed whole, not their current values, so MainContent reads
            // them itself.
            MainContent(
                window = window,
                visible = visible,
                drop = drop,
                app = app,
                searchFocus = searchFocus,
                fullScope = fullScope,
                windowState = windowState,
                ready = ready,
                locked = locked,
                gf = gf,
                aliases = aliases,
                fullJob = fullJob,
                beforeFull = beforeFull,
                settingsOpen = settingsOpen,
            )
        }
    }
}
