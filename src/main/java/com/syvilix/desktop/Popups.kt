/*
 * Shows pending popups as a stack of notification cards in a borderless, transparent,
 * always-on-top, non-focusable window pinned to the bottom-right of the usable screen area.
 * PopupCorner collects app.popups, sizes the window from the list length, hides it when the list
 * is empty, and hands the list state to PopupCornerContent inside the app's theme. Each PopupCard
 * removes itself through app.dismiss eight seconds after it appears, and passes clicks to its open
 * and dismiss callbacks.
 */
package com.syvilix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.syvilix.buzzassistant.ui.Appearance
import com.syvilix.buzzassistant.zhEn

import java.awt.GraphicsEnvironment
import java.awt.Rectangle

import kotlinx.coroutines.delay

/**
 * Fixed card size in dp; the window size below is derived from these values.
 */
private const val CARD_W = 380
private const val CARD_H = 92

@Composable
fun PopupCorner(
    app: DesktopApp,
    onOpenWindow: () -> Unit,
) {
    // The State object is kept so it can be handed to the content, while the delegated value
    // drives sizing and visibility here.
    val listState = app.popups.collectAsState()
    val list by listState
    val screen: Rectangle = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
    // Adds 16 to the card width as horizontal margin inside the window.
    val w = CARD_W + 16
    // Each card takes its height plus an 8 gap, plus 8 at the end; maxOf keeps one slot when the
    // list is empty. For example, 3 popups give 3 * 100 + 8 = 308.
    val h = maxOf(1, list.size) * (CARD_H + 8) + 8
    // Places the window 8 from the right and bottom edges of maximumWindowBounds, which leaves out
    // taskbar insets.
    val corner = WindowPosition((screen.x + screen.width - w - 8).dp, (screen.y + screen.height - h - 8).dp)
    val state = rememberWindowState(position = corner, size = DpSize(w.dp, h.dp))
    // Keep the window anchored to the bottom-right corner and sized to the card stack.
    SideEffect {
        // rememberWindowState keeps only its first values, so a new position or size must be
        // written here; the comparisons skip the write when nothing changed.
        if (state.position != corner) state.position = corner
        if (state.size != DpSize(w.dp, h.dp)) state.size = DpSize(w.dp, h.dp)
    }
    val themeId by app.themeId.collectAsState()
    val appearanceName by app.appearance.collectAsState()
    val styleId by app.styleId.collectAsState()
    Window(
        onCloseRequest = {},
        state = state,
        visible = list.isNotEmpty(),
        title = zhEn("${Brand.name} 通知", "${Brand.name} notifications"),
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // valueOf throws on an unknown stored name, so any unmatched value falls back to SYSTEM.
        val appearance = runCatching { Appearance.valueOf(appearanceName) }.getOrDefault(Appearance.SYSTEM)
        DesktopTheme(themeId, appearance, styleId, transparent = false) {
            PopupCornerContent(listState, app, onOpenWindow)
        }
    }
}

@Composable
internal fun PopupCard(app: DesktopApp, p: Popup, onOpen: () -> Unit, onDismiss: () -> Unit) {
    // Keyed on p.id, so the timer starts once per popup; if the card leaves composition first, the
    // delay is cancelled.
    LaunchedEffect(p.id) {
        delay(8_000)
        app.dismiss(p)
    }
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier
            .width(CARD_W.dp).height(CARD_H.dp)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, scheme.outlineVariant, RoundedCornerShape(16.dp))
            .clickable(onClick = onOpen),
        shape = RoundedCornerShape(16.dp),
        color = scheme.surfaceContainerHigh,
        shadowElevation = 6.dp,
    ) {
        Row(
            Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (p.pubkey != null) {
                Avatar(app, p.pubkey, app.relay.profiles.value[p.pubkey]?.picture, 44)
            } else {
                // The placeholder is the same 44 dp as the avatar, so the text column lines up
                // either way.
                Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    Text("📸", fontSize = 26.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text only the width that is left over, so long titles are
            // ellipsized and the close mark stays visible.
            Column(Modifier.weight(1f)) {
                Text(
                    p.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    p.text,
                    color = scheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                "✕",
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onDismiss).padding(6.dp),
                color = scheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    }
}
