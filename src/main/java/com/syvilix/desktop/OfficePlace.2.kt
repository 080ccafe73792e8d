package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.ui.LineIcons
import com.syvilix.buzzassistant.ui.OfficeChatPicker
import com.syvilix.buzzassistant.ui.OfficeFolds
import com.syvilix.buzzassistant.ui.OfficeView
import com.syvilix.buzzassistant.ui.seesHostUsage
import com.syvilix.buzzassistant.zhEn
import java.awt.Frame

// The office in the folder layout: gathers the asks, art, faces, wall and chat
// that the office view draws, and the clicks that open a thread or a person.

@Composable
internal fun OfficePlace(
    app: DesktopApp,
    full: Boolean = false,
    onFull: (() -> Unit)? = null,
    window: Frame? = null,
    onThread: ((String) -> Unit)? = null,
    onView: ((String) -> Unit)? = {},
    onChannelThread: ((String, String) -> Unit)? = null,
) {
    val channels by app.relay.channels.collectAsState()
    val waiting = rememberWaiting(app)
    val frames by app.officeFrames.collectAsState()
    val people = rememberOfficePeople(app)
    val asks = remember(waiting) { Office.asks(waiting) }

    val pack by OfficeBuildingPack.state.collectAsState()
    val sprites by KageSprites.ready.collectAsState()
    // Rebuilt whenever the building pack or the sprite set changes.
    val art = remember(pack?.sha, sprites) { officeArt() }
    val faces = rememberOfficeFaces(app, people, art)

    val messages by app.relay.messages.collectAsState()
    val deleted by app.relay.deleted.collectAsState()
    var picked by remember { mutableStateOf(app.prefs.string("office_chat")) }
    var pickChat by remember { mutableStateOf(false) }
    // Resolves the picked id against the known channels with Config.CHANNEL as the default, so
    // chatId is never null and the chat always has a target.
    val chatId = Office.chatChannel(picked, channels, Config.CHANNEL)

    val dmMessages by app.relay.dmMessages.collectAsState()
    val hiddenDms by app.hiddenDms.collectAsState()
    // The team channel shows the raw channel messages; any other id is a DM, filtered through
    // shownDm with the hidden DMs, and an id with no messages yet yields an empty list.
    val chatMessages = if (chatId == Config.CHANNEL) {
        messages
    } else {
        app.shownDm(chatId, dmMessages[chatId] ?: emptyList(), hiddenDms)
    }
    val mainLabel = Config.mainChannelLabel(app.relay.mainChannelName.collectAsState().value)

    // Keyed on the shown messages and the deleted set, so switching chats or deleting a message
    // rebuilds the wall.
    val wall = remember(chatMessages, deleted) {
        Office.wall(chatMessages, deleted) { app.openThread(it) }
    }

    // Outside Kage the asks always start open, since the folded pref is only read and written
    // under Kage.
    var asksOpen by remember { mutableStateOf(!Brand.kage || !app.prefs.bool("office_asks_folded")) }
    // Built once for this composition; the lambdas read takenRoles and call setFoldOpen at click
    // time, so they track later changes without a rebuild.
    val folds = remember {
        if (!Brand.kage) null
        else OfficeFolds(
            isClosed = { it in app.takenRoles },
            toggle = { id, open -> app.setFoldOpen(id, open) },
        )
    }
    val unreplied = rememberUnreplied(app)
    val opened = rememberOpened(app, unreplied)
    // Unseen means unreplied and not yet opened; it is recomputed only when either list changes.
    val unseen = remember(unreplied, opened) { unreplied.filter { it.id !in opened } }

    val where = app.relay.kageHosts.collectAsState().value.where

    OfficeView(
        people, asks,
        onOpenEvent = { app.setOfficeFrame(it.id, null) },
        onJoinChannel = { event ->
            Office.channelsClicked(event, channels).forEach {
                app.openChannel(it.value)
            }
        },
        onOpenUnread = { app.openEvent(it.id) },
        onOpenJob = { app.openJob(it.id) },
        modifier = Modifier.fillMaxSize(),
        where = where,
        asksOpen = asksOpen,
        // Only Kage keeps the folded state of the asks across runs.
        onAsksOpen = if (Brand.kage) {
            { open -> asksOpen = open; app.prefs.putBool("office_asks_folded", !open) }
        } else null,
        onAnswerAsk = { app.sendAsk(it, true) },
        art = art,
        frames = frames,
        onSendFrame = { id, pick -> app.setOfficeFrame(id, pick) },
        faces = faces,
        memberBadges = officeCard(app),
        onOpenMember = { app.activeAgent = it.name },
        progressBar = { OfficeProgress(app) },
        avatar = rememberJobLook(app).avatar,
        blackboard = { OfficeBlackboard(app, it) },
        quota = if (seesHostUsage(Brand.kage, app.relay.kageRoles.collectAsState().value, app.keys.pubkeyHex)) {
            // The quota panel is offered only when seesHostUsage allows it for this brand, role
            // set and key; otherwise the slot is null.
            @Composable { OfficeQuota(app) }
        } else null,
        fullScreenButton = {
            if (onFull != null) {
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onFull)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (full) LineIcons.FullscreenExit else LineIcons.Fullscreen,
                        null,
                        Modifier.size(18.dp),
                    )
                    Text(
                        if (full) zhEn(" \u9000\u51fa\u5168\u5c4f\uff08Esc\uff09", " Exit full screen (Esc)")
                        else zhEn(" \u5168\u5c4f", " Full screen"),
                        fontSize = 12.sp,
                    )
                }
            }
        },
        // The chat beside the office: the team channel or the picked DM.
        chat = onThread?.let { thread ->
            @Composable { m: Modifier ->
                Box(m.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.background)) {
                    // The team chat gets the plain thread callback, while a DM routes through
                    // onChannelThread with its chat id, which does nothing when that callback is
                    // null.
                    if (chatId == Config.CHANNEL) {
                        Conversation(app, Place.Team, messages, deleted, "", window, thread, onView, {}, false)
                    } else {
                        Conversation(
                            app, Place.Dm(chatId), chatMessages, deleted, "", window,
                            { ev -> onChannelThread?.invoke(chatId, ev) }, onView, {}, false,
                        )
                    }
                }
            }
        },
        wall = wall,
        chatLabel = "\uD83D\uDCAC " + if (chatId == Config.CHANNEL) mainLabel else channels[chatId].orEmpty(),
        onOpenChat = { pickChat = true },
        chatBadge = app.officeChat.collectAsState().value,
        folds = folds,
        unseen = unseen,
        onOpenUnseen = { app.openEvent(it.id) },
        onHideAsk = if (Brand.kage) {
            { app.hideAsk(it) }
        } else null,
    )

    // Picks which channel or DM the office chat shows.
    if (pickChat) {
        OfficeChatPicker(
            channels = listOf(Config.CHANNEL to mainLabel) +
                channels.entries.filter { it.key != Config.CHANNEL }
                    .sortedBy { it.value }.map { it.key to it.value },
            current = chatId,
            onPick = { id ->
                picked = id.takeIf { it != Config.CHANNEL }
                app.prefs.putString("office_chat", picked)
            },
            onClose = { pickChat = false },
        )
    }
}
