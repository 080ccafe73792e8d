/*
 * Shows one DM as a panel over a dimmed backdrop, reading DM lists, messages and deletions from
 * the relay's state flows and the hidden-DM set from the app. The caller owns which thread is
 * open: `thread` comes in, and changes go back out only through `onThread`. While the panel is
 * composed it sets `app.viewingChat` to this DM and restores the previous value on disposal. The
 * body shows one of three things: the DM conversation, an opened thread in `SidePanel`, or a
 * loading notice when the requested thread isn't found among the loaded messages.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Threads
import com.syvilix.buzzassistant.zhEn
import java.awt.Frame

// A DM opens in a popup over the main window; clicking outside the panel closes it.
//   - the DM itself is shown with Conversation
//   - an opened reply thread is shown with SidePanel, whose "‹" button returns to the DM.

private val POPUP_WIDTH = 640.dp

@Composable
fun DmPopup(
    app: DesktopApp,
    dmId: String,
    thread: String?,
    onThread: (String?) -> Unit,
    window: Frame?,
    onView: (String) -> Unit,
    onClose: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val dms by app.relay.dms.collectAsState()
    val dmMessages by app.relay.dmMessages.collectAsState()
    val hiddenDms by app.hiddenDms.collectAsState()
    val deleted by app.relay.deleted.collectAsState()
    val all = dmMessages[dmId].orEmpty()
    // Only `shown` goes to `Conversation`. Thread lookup, grouping and `topId` all use the
    // unfiltered `all`.
    val shown = app.shownDm(dmId, all, hiddenDms)
    // Mark this DM as the chat being viewed while the popup is open.
    DisposableEffect(dmId) {
        // `under` keeps the chat that was being viewed before. On dispose it is restored only if
        // `viewingChat` still holds this DM, so a value set meanwhile by another viewer is not
        // overwritten.
        val under = app.viewingChat
        app.viewingChat = dmId
        onDispose { if (app.viewingChat == dmId) app.viewingChat = under }
    }
    // The header lists the participants other than the own key and `Config.LUCAS`. If nobody is
    // left, no avatar is drawn and the name part is empty.
    val who = (dms[dmId] ?: emptyList()).filter { it != app.keys.pubkeyHex && it != Config.LUCAS }

    // The interaction source is remembered across recompositions, and `indication = null` means
    // clicking the backdrop shows no ripple.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Surface(
            // Swallows clicks on the panel so they don't reach the dismissing backdrop.
            modifier = Modifier.width(POPUP_WIDTH).fillMaxHeight(0.86f)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}),
            shape = RoundedCornerShape(16.dp), color = scheme.surface, shadowElevation = 12.dp,
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Only the first remaining participant gets an avatar, at size 28.
                    who.firstOrNull()?.let { Avatar(app, it, app.relay.profiles.value[it]?.picture, 28) }
                    // The Chinese title joins names with "、" and the English one with ", ". `zhEn`
                    // picks which of the two is shown.
                    val names = who.joinToString("、") { app.displayName(it) }
                    val headerTitle = "  $names · 私聊"
                    val headerText = "  ${who.joinToString(", ") { app.displayName(it) }} · DM"
                    Text(zhEn(headerTitle, headerText), Modifier.weight(1f),
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("✕", Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClose).padding(horizontal = 8.dp, vertical = 2.dp),
                        color = scheme.onSurfaceVariant, fontSize = 16.sp)
                }
                HorizontalDivider(color = scheme.outlineVariant)
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // The thread id is resolved first as a message whose id matches it. Failing
                    // that, it falls back to the first entry of the `groupShown` group keyed by
                    // that id. A null result leads to the loading branch.
                    val open = thread
                        ?.let { target ->
                            all.firstOrNull { it.id == target }
                                ?: (Threads.groupShown(all, deleted)[target]?.firstOrNull())
                        }
                    if (thread != null && open != null) {
                        val root = open
                        // If the root was matched by id, the whole group counts as replies. If the
                        // root was taken from the group itself, `drop(1)` keeps it from being
                        // listed twice. For example, a group [r, a, b] gives replies [a, b].
                        val replies = if (root.id == thread) Threads.groupShown(all, deleted)[thread].orEmpty()
                        else Threads.groupShown(all, deleted)[thread].orEmpty().drop(1)
                        // The effect is keyed on `replies.size`, so `loadThread` runs again each
                        // time the group's size changes.
                        LaunchedEffect(thread, replies.size) { loadThread(app, thread) }
                        SidePanel(app, "Thread", root, replies, dmId, window, POPUP_WIDTH, { onThread(null) }, onView,
                            zhEn("‹ 回到私聊", "‹ Back to the DM"))
                    } else if (thread != null) {
                        // Clicking the notice clears the thread and falls back to the
                        // conversation.
                        Text(zhEn("正在载入这个 thread…（点这里回到私聊）", "Loading this thread… (click to go back to the DM)"),
                            Modifier.clickable(onClick = { onThread(null) }).padding(24.dp),
                            color = scheme.onSurfaceVariant, fontSize = 14.sp)
                    } else {
                        // A clicked message id is mapped through `Threads.topId` before it is
                        // handed up, so the caller stores the thread's top id. No search query is
                        // passed and older messages are not loaded here.
                        Conversation(app, Place.Dm(dmId), shown, deleted, "", window,
                            onOpenThread = { id -> onThread(Threads.topId(all, id)) },
                            onView = onView, onClearQuery = {}, loadOlder = false)
                    }
                }
            }
        }
    }
}
