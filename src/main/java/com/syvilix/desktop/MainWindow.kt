package com.syvilix.desktop

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import com.syvilix.buzzassistant.ChannelNotify
import com.syvilix.buzzassistant.asksLucas
import com.syvilix.buzzassistant.atsLucas
import com.syvilix.buzzassistant.mentionsLucas
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.notifiesLucas
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.zhEn

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The main window's content: raise on request, the focus and seen watchers, file drops, the
 * File menu, and the themed content (lock screen, start page or the main layout).
 */
@Composable
internal fun FrameWindowScope.mainContent(
    app: DesktopApp, appScope: ApplicationScope, raise: MutableIntState, visible: MutableState<Boolean>,
    searchFocus: FocusRequester, fullScope: CoroutineScope, windowState: WindowState, ready: Boolean, locked: Boolean,
    fullJob: MutableState<Job?>, beforeFull: MutableState<WindowPlacement>, settingsOpen: MutableState<Boolean>,
) {
    // Each tray click or second launch bumps raise; the window comes to the front even when already shown.
    LaunchedEffect(raise.intValue) { if (raise.intValue > 0) WindowRaise.raise(window) }
    // Keyed on the window, so a new window gets its own focus listener and the old one's effect is
    // disposed along with its listener.
    DisposableEffect(window) {
        val listener = AwayFocusListener(Ref.LongRef(), app)
        window.addWindowFocusListener(listener)
        FocusListenerDisposer(this@mainContent, listener)
    }
    // Keyed on Unit: starts once with this content and runs until it leaves composition.
    LaunchedEffect(Unit) { pollSeen(app, this@mainContent) }
    // Each sign-in makes a new relay: it gets the window's focus, which came while nothing was signed in.
    LaunchedEffect(ready) { if (ready) app.setWindowFocused(window.isFocused) }
    // One drop target for the life of this content, so the drag-and-drop modifier keeps the same
    // target across recompositions.
    val drop = remember { FileDropTarget(app) }
    // The PIN is set or removed in settings, so whether one is set is read again as settings closes.
    val pinSet = remember(settingsOpen.value) { app.lock.enabled }
    // Locking closes the settings, where the PIN could be changed; so does leaving a company.
    LaunchedEffect(locked, ready) { if (locked || !ready) settingsOpen.value = false }
    val guard = app.captureGuard.collectAsState()
    // Runs on first composition and again each time the guard setting changes.
    LaunchedEffect(guard.value) { CaptureGuard.apply(window, guard.value) }
    MenuBar {
        Menu(zhEn("文件", "File")) {
            Item(zhEn("设置…", "Settings…"), onClick = { settingsOpen.value = true }, enabled = !locked)
            // Offered only when a PIN is set; the Ctrl+L shortcut follows the same rule.
            if (pinSet) Item(zhEn("立即锁定", "Lock now"), onClick = { app.lock.lockNow() })
            Separator()
            Item(zhEn("退出", "Quit"), onClick = ExitAppFromWindow(appScope))
        }
    }
    // Ready and locked go in as State so that code inside reads their latest value rather than the
    // one captured here.
    ThemeBlock(
        this, app.themeId.collectAsState(), app.appearance.collectAsState(), app.styleId.collectAsState(), visible, drop, app,
        searchFocus, fullScope, windowState, rememberUpdatedState(ready), rememberUpdatedState(locked),
        app.girlfriend.collectAsState(), app.aliases.collectAsState(), fullJob, beforeFull, settingsOpen,
    ).Content()
}

/**
 * What the window shows: the lock screen while locked; the start page (KAGE: join or sign in) or
 * the pairing view until there is an identity; otherwise the main layout. Settings open over any
 * of them. The office's full screen is entered and left here, where the window is.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MainContent(
    window: FrameWindowScope, visible: MutableState<Boolean>, drop: FileDropTarget, app: DesktopApp,
    searchFocus: FocusRequester, fullScope: CoroutineScope, windowState: WindowState, ready: State<Boolean>,
    locked: State<Boolean>, gf: State<Boolean>, aliases: State<Map<String, String>>, fullJob: MutableState<Job?>,
    beforeFull: MutableState<WindowPlacement>, settingsOpen: MutableState<Boolean>,
) {
    // Set from inside the main layout; the effect below turns each change into entering or leaving
    // full screen.
    val officeFull = remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    LaunchedEffect(scheme.surface, scheme.onSurface) {
        // The last flag is true (dark title bar) when the surface's luminance is under 0.5.
        TitleBar.apply(window.window, scheme.surface, scheme.onSurface, scheme.surface.luminance() < 0.5f)
    }
    // Restarts on every toggle, so only the latest request is acted on.
    LaunchedEffect(officeFull.value) {
        val full = officeFull.value
        // Runs in the window's scope, so leaving full screen finishes even if this content goes away.
        fullJob.value?.cancel()
        // The previous transition is cancelled first, so an enter and a leave never run at once.
        fullJob.value = fullScope.launch {
            val w = window.window
            if (full) {
                // Kept so that leaving the fallback full screen can restore maximised or floating.
                beforeFull.value = windowState.placement
                // When the native full screen can't be entered, Compose's Fullscreen placement is
                // used instead.
                if (!FullWindow.enter(w)) windowState.placement = WindowPlacement.Fullscreen
            } else if (FullWindow.isFull(w)) {
                FullWindow.leave(w)
            } else if (windowState.placement == WindowPlacement.Fullscreen) {
                windowState.placement = beforeFull.value
            }
        }
    }
    // A Surface so that text everywhere takes the theme's colour on its background (light or dark).
    Surface(Modifier.fillMaxSize().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = drop),
        color = MaterialTheme.colorScheme.background) {
        Box(Modifier.fillMaxSize()) {
            // Order matters: the lock screen wins even before sign-in.
            when {
                locked.value -> LockView(app)
                // The pairing view can ask to hide the window (true) or show it again (false).
                !ready.value -> if (Brand.kage) KageStartView(app) else PairingView(app) { hide -> visible.value = !hide }
                // Names shown everywhere follow anime mode and its aliases, so a change redraws the layout.
                else -> key(gf.value, aliases.value) { MainLayout(app, window.window, searchFocus, officeFull) }
            }
            // Drawn last in the Box, so settings lie on top of whichever view is shown.
            if (settingsOpen.value) SettingsDialog(app) { settingsOpen.value = false }
        }
    }
}

/** While on (and signed in), each new screenshot is offered as a corner card; a click attaches it to the open chat. */
internal suspend fun watchShotPrompt(enabled: Boolean, ready: Boolean, app: DesktopApp) {
    // Off or signed out: returns at once and nothing is watched.
    if (!enabled || !ready) return
    Screenshots.watch { f ->
        app.popup(Popup(zhEn("📸 新截图", "📸 New screenshot"), zhEn("点这里附到聊天：${f.name}", "Click to attach it to the chat: ${f.name}"), null) {
            app.dropFiles(listOf(f))
        })
    }
}

/** With a PIN set, locks the app once the window has gone unseen (hidden or covered) for five minutes. */
internal suspend fun watchLock(app: DesktopApp) {
    // 0 means "seen, or not yet noticed as unseen".
    var unseenSince = 0L
    while (true) {
        delay(15_000)
        val now = System.currentTimeMillis()
        when {
            app.seen.value -> unseenSince = 0L
            unseenSince == 0L -> unseenSince = now
            // Ticks every 15 s and the gap must exceed 300 000 ms, so the lock comes 315 s after
            // the first unseen tick; lockNow is called again each tick while still unseen.
            now - unseenSince > 5 * 60_000L -> app.lock.lockNow()
        }
    }
}

/**
 * Once signed in: each new message from someone else, in a chat that is not on screen, pops a
 * corner card with the chosen sound, as [trayTitle] decides; a click opens that chat at the message.
 */
internal suspend fun watchTray(app: DesktopApp) {
    // Suspends until the first sign-in.
    app.ready.first { it }
    val relay = app.relay
    // History and catch-up come through the same callbacks: only what was said since signing in pops.
    val since = System.currentTimeMillis() / 1000
    // Shared by team and DM callbacks; the chat on screen pops nothing while the window is seen.
    val notify = { ev: com.syvilix.buzzassistant.nostr.Event, chat: String ->
        val rootAuthor = threadRoot(ev)?.let(app::find)?.pubkey
        val title = trayTitle(ev, app.displayName(ev.pubkey), ChannelNotify.of(app.prefs.map("channel_notify")[chat]),
            app.seenAt.value[chat], since, app.keys.pubkeyHex, rootAuthor)
        if (title != null && !(app.seen.value && app.viewingChat == chat)) {
            // Newlines are flattened so the body fits the card's single line.
            app.popup(Popup(title, app.present(ev).body.replace('\n', ' '), ev.pubkey) {
                // Through openEvent, so an opened mention is marked on the user's other devices too.
                app.openEvent(ev.id)
            })
            Sounds.play(app.sound.value)
        }
    }
    // This watcher owns both relay callbacks; a second one would replace them.
    relay.onNewMessage = { ev -> notify(ev, chatOf(ev)) }
    relay.onNewDm = { dm, ev -> notify(ev, dm) }
    try {
        awaitCancellation()
    } finally {
        relay.onNewMessage = null
        relay.onNewDm = null
    }
}

/**
 * The card title for [ev] from [name], or null when it doesn't pop: history (said before [since] or
 * up to the chat's seen mark [seen]), held back by the chat's notify [mode], or not for [me].
 */
internal fun trayTitle(ev: Event, name: String, mode: ChannelNotify, seen: Long?, since: Long, me: String, rootAuthor: String?): String? {
    // A null seen mark counts as 0. With since 1000 and seen 1200, an event at 1200 stays quiet
    // and one at 1201 may pop.
    if (ev.createdAt < since || ev.createdAt <= (seen ?: 0L)) return null
    if (!ChannelNotify.allows(mode, ev, setOf(me)) || !notifiesLucas(ev, me, rootAuthor)) return null
    return when {
        // An ask wins over an @: a message that does both is titled "asks you".
        asksLucas(ev.content) -> zhEn("$name ❓ 问你", "$name ❓ asks you")
        atsLucas(ev, me) || mentionsLucas(ev, setOf(me)) -> "$name @"
        else -> name
    }
}

/** Stamps [lastUsed] on every key press and mouse use anywhere in the app's windows. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun trackLastUsed(app: DesktopApp, lastUsed: MutableState<Long>) {
    // Any event of the masked kinds stamps the time; the event itself is not looked at.
    val listener = AWTEventListener { lastUsed.value = System.currentTimeMillis() }
    val toolkit = Toolkit.getDefaultToolkit()
    toolkit.addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK)
    try {
        awaitCancellation()
    } finally {
        // The listener is toolkit-wide, so it must be removed when this is cancelled.
        toolkit.removeAWTEventListener(listener)
    }
}

/** Hides the window to the tray after the idle minutes set in Privacy ("auto_hide_minutes"; 0 = never). */
internal suspend fun autoHide(app: DesktopApp, lastUsed: MutableState<Long>, visible: MutableState<Boolean>) {
    while (true) {
        delay(30_000)
        // Read on each tick, so a changed setting takes effect within 30 s. With 5 minutes, the
        // window hides 300–330 s after last use.
        val minutes = app.prefs.long(AUTO_HIDE_PREF)
        if (minutes > 0 && visible.value && System.currentTimeMillis() - lastUsed.value > minutes * 60_000L) {
            visible.value = false
        }
    }
}

/**
 * Window shortcuts: Ctrl+F search, Ctrl+, settings, Ctrl+L lock, Ctrl+W hide to the tray,
 * Ctrl+Q quit. Search and settings wait until signed in and unlocked.
 */
internal fun mainKeys(
    app: DesktopApp, appScope: ApplicationScope, ready: Boolean, settingsOpen: MutableState<Boolean>,
    visible: MutableState<Boolean>, locked: Boolean, searchFocus: FocusRequester, e: KeyEvent,
): Boolean {
    // Only key-down with Ctrl; anything else is reported unhandled so other handlers still get it.
    if (e.type != KeyEventType.KeyDown || !e.isCtrlPressed) return false
    val open = ready && !locked
    return when (e.key) {
        // If the focus request throws, the key counts as unhandled.
        Key.F -> open && runCatching { searchFocus.requestFocus() }.isSuccess
        // Consumed only when search and settings are open to use.
        Key.Comma -> open.also { if (it) settingsOpen.value = true }
        // Without a PIN, Ctrl+L is left unhandled.
        Key.L -> app.lock.enabled.also { if (it) app.lock.lockNow() }
        // Hide and quit work even while locked or signed out.
        Key.W -> { visible.value = false; true }
        Key.Q -> { appScope.exitApplication(); true }
        else -> false
    }
}
