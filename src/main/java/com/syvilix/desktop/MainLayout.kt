/*
 * The main window's layout once the user is signed in: MainLayout keeps the navigation state
 * (place, search query, thread panel, viewed file) and hands the board's values, the user's key
 * and a per-message activity lookup to everything below through composition locals. MainLayoutBody
 * places the sidebar, the centre, the thread panel and the overlay sheets and popups. Other
 * screens ask for a chat, a DM or a thread by setting a flow on the app; MainLayoutBody reacts in
 * a LaunchedEffect, updates its own states, then sets the request back to null. TopBar, the
 * banners and NavRow are the reusable pieces; Sidebar builds its rows from relay flows, topics and
 * the search query.
 */
package com.syvilix.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.ChannelTopics
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.DmSearch
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.Progress
import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.Threads
import com.syvilix.buzzassistant.Topic
import com.syvilix.buzzassistant.dmOf
import com.syvilix.buzzassistant.dmRows
import com.syvilix.buzzassistant.fullActivity
import com.syvilix.buzzassistant.readersFromTurns
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.messagesOf
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.unreadMentions
import com.syvilix.buzzassistant.zhEn

import java.awt.Frame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Room the top bar takes, and the gap kept under it. */
val TOP_BAR_SPACE = 52.dp
/**
 * The bar's row is TOP_BAR_SPACE minus this gap (52 − 6 = 46 dp) and TopBar adds the gap back as a
 * spacer, so the bar and gap together always take 52 dp.
 */
val TOP_BAR_GAP = 6.dp

/**
 * The main window once signed in and unlocked: its navigation state, the board's values the
 * places read (busy avatars, jobs), and the layout column with the bar and the body.
 */
@Composable
internal fun MainLayout(app: DesktopApp, window: Frame, searchFocus: FocusRequester, officeFull: MutableState<Boolean>) {
    // Starts on the team channel; the Place picks what the centre shows, the title, and which
    // sidebar row is highlighted.
    val placeState = remember { mutableStateOf<Place>(Place.Team) }
    val queryState = remember { mutableStateOf("") }
    // Null means no thread panel is open beside the chat.
    val panelState = remember { mutableStateOf<Panel?>(null) }
    // The URL for FileViewer; null hides the viewer, and any place that shows a file sets it
    // through an onView callback.
    val viewingState = remember { mutableStateOf<String?>(null) }
    // These flows stay as State holders and are read through .value only where needed, so a new
    // message recomposes the readers rather than this whole function; board, notesAt and reactions
    // below are read now with `by`.
    val messages = app.relay.messages.collectAsState()
    val dmMessages = app.relay.dmMessages.collectAsState()
    val deleted = app.relay.deleted.collectAsState()
    val hiddenDms = app.hiddenDms.collectAsState()
    val board by app.board.collectAsState()
    val notesAt by app.relay.notesAt.collectAsState()
    val reactions by app.relay.reactions.collectAsState()
    val turns = app.relay.turns.collectAsState()
    // Assistants whose turns read one of the user's root messages, shown as done where they left no mark; derived, so
    // only the rows that read it redraw when it changes.
    val readers = remember { derivedStateOf {
        // Only the user's own messages that are thread roots (no threadRoot) count; the derived
        // value recomputes when either messages or turns changes.
        readersFromTurns(messages.value.filter { it.pubkey == app.keys.pubkeyHex && threadRoot(it) == null }, turns.value)
    } }
    // Full-screen applies only while the Office place shows; leaving Office turns it off without
    // clearing officeFull, so returning to Office is full again. Example: officeFull true and
    // place Work gives full false.
    val full = officeFull.value && placeState.value == Place.Office
    // Each message row looks up its activity through the LocalActivity lambda, which combines the
    // reaction map, the deleted ids and that message's readers, with an empty reader list when it
    // has none.
    CompositionLocalProvider(
        LocalMe provides app.keys.pubkeyHex,
        LocalBusy provides board.busy,
        LocalQueued provides board.queued,
        LocalDoing provides board.doing,
        LocalAgentBadges provides board.badges,
        LocalJobs provides board.jobs,
        LocalNotesAt provides notesAt,
        LocalActivity provides { id -> fullActivity(id, reactions.values, deleted.value, readers.value[id].orEmpty()) },
    ) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // MainLayoutTopContent returns content that is invoked at once on this Box's scope.
            MainLayoutTopContent(full, full, false, app, searchFocus, false, placeState, queryState, window,
                messages, dmMessages, deleted, panelState, viewingState, hiddenDms, officeFull)(this)
        }
    }
}

/**
 * Builds the bar's title for each place; the team channel and any DM id that is also a relay
 * channel get a "# " prefix, while a real DM shows its people's title bare.
 */
private fun placeTitle(app: DesktopApp, place: Place): String = when (place) {
    Place.Team -> "# " + chatTitle(app, Config.CHANNEL)
    is Place.Dm -> (if (place.id in app.relay.channels.value) "# " else "") + chatTitle(app, place.id)
    Place.Files -> zhEn("文件", "Files")
    Place.Office -> zhEn("办公室", "Office")
    Place.Work -> zhEn("任务", "Work")
    Place.WinTasks -> zhEn("电脑排程", "PC schedules")
}

/** The place title and the search box (Ctrl+F focuses it; Esc clears it). */
@Composable
fun TopBar(app: DesktopApp, place: Place, query: String, onQuery: (String) -> Unit, searchFocus: FocusRequester) {
    val scheme = MaterialTheme.colorScheme
    // The title follows the relay's channel names as they arrive, and a DM's people as they rename themselves.
    app.relay.mainChannelName.collectAsState().value
    app.relay.channels.collectAsState().value
    app.relay.dms.collectAsState().value
    app.relay.profiles.collectAsState().value
    // 46 dp tall, so with the spacer below the bar fills TOP_BAR_SPACE.
    Row(Modifier.fillMaxWidth().height(TOP_BAR_SPACE - TOP_BAR_GAP).padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the title all width the search box and copy button leave, so a long
        // name is ellipsized instead of pushing the box off.
        Text(placeTitle(app, place), Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only chat places (team or a DM) get the copy button.
        if (place == Place.Team || place is Place.Dm) CopyChatButton(app, place.key)
        Box(Modifier.width(260.dp).clip(RoundedCornerShape(8.dp)).background(scheme.surfaceContainerHigh)
            .padding(horizontal = 10.dp, vertical = 7.dp)) {
            // The hint is drawn under the text field inside the same Box and only while the query
            // is empty, so it vanishes with the first typed character.
            if (query.isEmpty()) Text(zhEn("🔍 搜索消息（Ctrl+F）", "🔍 Search messages (Ctrl+F)"),
                color = scheme.onSurfaceVariant, fontSize = 13.sp)
            // The handler returns true, consuming the key, only when it clears; with an empty
            // query Esc passes on to the body's handler, which then closes the top overlay
            // instead.
            BasicTextField(query, onQuery, Modifier.fillMaxWidth().focusRequester(searchFocus).onPreviewKeyEvent {
                // The box sits above the body's key handler, so it clears itself on Esc.
                (it.type == KeyEventType.KeyDown && it.key == Key.Escape && query.isNotEmpty()).also { clear -> if (clear) onQuery("") }
            }, singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(color = scheme.onSurface, fontSize = 13.sp),
                cursorBrush = SolidColor(scheme.primary))
        }
    }
    // The gap under the bar, completing TOP_BAR_SPACE.
    Spacer(Modifier.height(TOP_BAR_GAP))
}

/** A new version: offered, downloading, installing or failed. */
@Composable
fun UpdateBanner(app: DesktopApp) {
    val state by app.updater.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Any other updater state returns from the composable, so no banner is drawn.
    val text = when (val s = state) {
        is DesktopUpdater.State.Available -> zhEn("有新版本 ${s.release.versionName}", "New version ${s.release.versionName} available")
        is DesktopUpdater.State.Downloading -> zhEn("正在下载新版本 ${s.percent}%", "Downloading the new version ${s.percent}%")
        DesktopUpdater.State.Installing -> zhEn("正在安装新版本…", "Installing the new version…")
        is DesktopUpdater.State.Failed -> zhEn("更新失败：${s.why}", "Update failed: ${s.why}")
        else -> return
    }
    // Only the Available state gets an Install button; install suspends, so it runs in the
    // banner's remembered coroutine scope.
    Banner(text, MaterialTheme.colorScheme.secondaryContainer) {
        (state as? DesktopUpdater.State.Available)?.let { s ->
            TextButton(onClick = { scope.launch { app.updater.install(s.release) } }) { Text(zhEn("安装", "Install")) }
        }
    }
}

/** Shown while the relay is not connected: what it is doing, and Reconnect. */
@Composable
fun ConnectionBanner(app: DesktopApp) {
    val status by app.relay.status.collectAsState()
    val detail by app.relay.detail.collectAsState()
    // Nothing is shown while connected; every other status shows its label, plus " · detail" when
    // the relay gave a non-blank detail.
    if (status == RelayStatus.CONNECTED) return
    Banner(status.label + if (detail.isNotBlank()) " · $detail" else "", MaterialTheme.colorScheme.errorContainer) {
        TextButton(onClick = { app.relay.reconnectNow() }) { Text(zhEn("重新连接", "Reconnect")) }
    }
}

/**
 * A one-line coloured strip shared by both banners; the text takes the spare width and ellipsizes
 * so the action button keeps its size.
 */
@Composable
private fun Banner(text: String, color: Color, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().background(color).padding(horizontal = 16.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        action()
    }
}

/** One sidebar row: an icon or avatar, the label, an unread-mention "@N" and an unread count. */
@Composable
fun NavRow(badge: String?, label: String, selected: Boolean, unread: Int, pk: String?, mentions: Int = 0, onClick: () -> Unit) {
    // The modifier order matters: the outer padding leaves a margin, clip precedes background so
    // the highlight is rounded, clickable comes after clip so the press area stays rounded, and
    // the inner padding spaces the content inside it.
    val scheme = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 1.dp).clip(RoundedCornerShape(8.dp))
        .background(if (selected) scheme.secondaryContainer else Color.Transparent)
        .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Collected, so the avatar follows a profile picture that arrives after the row was drawn.
        if (pk != null) LocalApp.current?.let { Avatar(it, pk, it.relay.profiles.collectAsState().value[pk]?.picture, 22) }
        else if (badge != null) Text(badge, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        // The label turns bold whenever there is any unread count.
        Text(label, Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.Normal)
        // The red mention pill sits before the unread count, and each pill is drawn only when its
        // number is above zero.
        if (mentions > 0) Text("@$mentions", Modifier.padding(end = 4.dp).clip(RoundedCornerShape(9.dp)).background(scheme.error)
            .padding(horizontal = 6.dp), color = scheme.onError, fontSize = 11.sp)
        if (unread > 0) Text("$unread", Modifier.clip(RoundedCornerShape(9.dp)).background(scheme.primary)
            .padding(horizontal = 6.dp), color = scheme.onPrimary, fontSize = 11.sp)
    }
}

/** The app for rows drawn without one passed in (NavRow's avatar). */
internal val LocalApp = androidx.compose.runtime.compositionLocalOf<DesktopApp?> { null }

@Composable
private fun Sidebar(
    app: DesktopApp, placeState: MutableState<Place>, messages: State<List<Event>>,
    dmMessages: State<Map<String, List<Event>>>, hiddenDms: State<Map<String, Long>>, scope: CoroutineScope,
) {
    // The sidebar's rows in order: team channel, topic-grouped channels, fixed places, colleagues
    // by topic, then group conversations.
    val scheme = MaterialTheme.colorScheme
    val place = placeState.value
    // Picking a place only sets placeState; MainLayout and the content react to it.
    val onPick: (Place) -> Unit = { placeState.value = it }
    val channels by app.relay.channels.collectAsState()
    val dms by app.relay.dms.collectAsState()
    val members by app.relay.members.collectAsState()
    val mainName by app.relay.mainChannelName.collectAsState()
    val seen = app.seenAt.collectAsState()
    // app.unreadIn reads seenAt's plain value; reading the state here redraws the counts once a chat is marked read.
    seen.value
    // Names come from profiles: reading them as state redraws the rows when a colleague's profile arrives.
    app.relay.profiles.collectAsState().value
    val me = LocalMe.current
    val deleted by app.relay.deleted.collectAsState()
    // Counts a chat's unread mentions of the user since that chat's seen time, leaving out deleted
    // messages.
    val ats = { chat: String, msgs: List<Event> -> unreadMentions(msgs, seen.value[chat], setOf(me), deleted) }
    // The same waiting list WaitingList shows, so the row's count matches the sheet.
    val waiting = rememberWaiting(app)
    val topics by app.relay.topics.collectAsState()
    val dmTopics by app.relay.dmTopics.collectAsState()
    // Drives TopicDialog; null means no dialog, Name asks for a new topic name and Move asks where
    // to move a colleague.
    val topicAsk = remember { mutableStateOf<TopicAsk?>(null) }
    // One query filters both the colleague rows and the group conversations.
    val dmQuery = remember { mutableStateOf("") }
    // The roles, host PCs and permissions decide who and what shows; reading them redraws the lists when they change.
    app.relay.kageRoles.collectAsState().value; app.relay.kageHosts.collectAsState().value; app.relay.permEvents.collectAsState().value
    val open = app.openChannels(channels)
    // Sorted by display name ignoring case.
    val people = app.colleagues(members).sortedBy { app.displayName(it).lowercase() }
    // A null result is taken below as no search in progress, so topics show normally.
    val found = DmSearch.match(people, dmQuery.value, app::displayName)
    // A DM topic dialog is offered the colleagues as (pubkey, name) pairs; a channel topic dialog
    // is offered the open channels.
    TopicDialog(app, topicAsk, if (topicAsk.value?.dm == true) people.map { it to app.displayName(it) } else open.toList())
    Column(Modifier.width(230.dp).fillMaxHeight().background(scheme.surfaceContainerLow).verticalScroll(rememberScrollState())
        .padding(vertical = 8.dp)) {
        // The team channel's messages come from messages, while other channels below are looked up
        // in dmMessages by channel id.
        NavRow("#", Config.mainChannelLabel(mainName), place == Place.Team,
            app.unreadIn(Config.CHANNEL, messages.value), null, ats(Config.CHANNEL, messages.value)) { onPick(Place.Team) }
        // A folded topic still shows its header but hides its channels; the section with no topic
        // is never folded.
        ChannelTopics.layout(open, emptyList(), topics).forEach { section ->
            section.topic?.let { TopicHeader(app, it, false, topicAsk) }
            // After the topics, a label keeps the channels in none from reading as the last topic's.
            if (section.topic == null && topics.isNotEmpty() && section.channels.isNotEmpty()) UngroupedLabel()
            if (section.topic?.folded != true) section.channels.forEach { (id, name) ->
                TopicRow(id, false, topicAsk) {
                    NavRow("#", name, place == Place.Dm(id), app.unreadIn(id, dmMessages.value[id].orEmpty()), null,
                        ats(id, dmMessages.value[id].orEmpty())) { onPick(Place.Dm(id)) }
                }
            }
        }
        // The false marks the new topic as one for channels, not for colleagues.
        NavRow("＋", zhEn("新主题…", "New topic…"), false, 0, null) { topicAsk.value = TopicAsk.Name(false, null) }
        Spacer(Modifier.height(8.dp))
        // This row opens the waiting sheet rather than changing place, and uses the waiting count
        // as its unread badge.
        NavRow("⏳", zhEn("等你回复", "Waiting for you"), false, waiting.size, null) { app.showWaiting.value = true }
        NavRow("📁", zhEn("文件", "Files"), place == Place.Files, 0, null) { onPick(Place.Files) }
        // The Office row shows only when the current company has an office.
        if (Company.current.office) NavRow("🏢", zhEn("办公室", "Office"), place == Place.Office, 0, null) { onPick(Place.Office) }
        NavRow("✓", zhEn("任务", "Work"), place == Place.Work, 0, null) { onPick(Place.Work) }
        NavRow("🗓", zhEn("电脑排程", "PC schedules"), place == Place.WinTasks, 0, null) { onPick(Place.WinTasks) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(zhEn("同事", "Colleagues"), Modifier.weight(1f).padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                color = scheme.onSurfaceVariant, fontSize = 12.sp)
            // Starts a new colleague topic, unlike the channel topic row above.
            Text("＋", Modifier.clip(RoundedCornerShape(6.dp)).clickable { topicAsk.value = TopicAsk.Name(true, null) }
                .padding(horizontal = 16.dp, vertical = 2.dp), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        DmSearchField(dmQuery)
        // Splits colleagues into topic sections and those in no topic.
        val (sections, loose) = ChannelTopics.people(people, dmTopics)
        // While searching, the matches show as one list; otherwise under their topics.
        (if (found != null) listOf(null to found) else sections + (null to loose)).forEach { (topic, pks) ->
            topic?.let { TopicHeader(app, it, true, topicAsk) }
            if (topic == null && found == null && dmTopics.isNotEmpty() && pks.isNotEmpty()) UngroupedLabel()
            if (topic?.folded != true) pks.forEach { pk ->
                val dmId = dmOf(pk, dms, dmMessages.value, hiddenDms.value, me)
                ContextMenuArea(items = {
                    (if (dmId == null) emptyList()
                    else listOf(ContextMenuItem(zhEn("删除这个私聊", "Delete this DM")) {
                        // The delete runs in the sidebar's scope and is given the place at the
                        // time of the click along with onPick.
                        scope.launch { deleteDmAndReset(app, dmId, placeState.value, onPick) }
                    })) + ContextMenuItem(zhEn("移到主题…", "Move to topic…")) { topicAsk.value = TopicAsk.Move(true, pk) }
                }) {
                    ColleagueRowNav(app, pk, dmId, place, scope, onPick, seen, dmMessages)
                }
            }
        }
        // Conversations with several people (the search matches their names; DMs with assistants the permissions hide stay out).
        val groups = dmRows(dms, dmMessages.value, hiddenDms.value, me).filter {
            it.others.size != 1 && it.id !in channels && !app.relay.dmHiddenByPerms(it.others, app.knownAgents())
        }
        // Only called with ids taken from groups, so first always finds a row.
        val groupName = { id: String -> groups.first { it.id == id }.others.joinToString(", ") { app.displayName(it) } }
        // Matches against the joined names; null means no search, so every group shows.
        val groupsFound = DmSearch.match(groups.map { it.id }, dmQuery.value, groupName)
        groups.filter { groupsFound == null || it.id in groupsFound }.forEach { row ->
            NavRow("👥", row.others.joinToString(", ") { app.displayName(it) }, place == Place.Dm(row.id),
                app.unreadIn(row.id, row.messages), null, ats(row.id, row.messages)) { onPick(Place.Dm(row.id)) }
        }
    }
}

/**
 * The body under the bar: the sidebar, the place in the centre, the thread panel, and the
 * overlays, drawn so that the one Esc closes first (MainLayoutKeyHandler) is on top.
 */
@Composable
fun MainLayoutBody(
    app: DesktopApp, window: Frame, messages: State<List<Event>>, dmMessages: State<Map<String, List<Event>>>,
    full: Boolean, placeState: MutableState<Place>, deleted: State<Set<String>>, queryState: MutableState<String>,
    panelState: MutableState<Panel?>, viewingState: MutableState<String?>, hiddenDms: State<Map<String, Long>>,
    officeFull: MutableState<Boolean>,
) {
    val scope = rememberCoroutineScope()
    // A DM popup opened from the unread-threads sheet, with the thread it shows inside.
    val dmPop = remember { mutableStateOf<String?>(null) }
    val dmPopThread = remember { mutableStateOf<String?>(null) }
    val officeDm = app.officeDm.collectAsState()
    // The DM id resolved for the office's person; the popup shows only while it and officeDm are
    // both set.
    val officeDmId = remember { mutableStateOf<String?>(null) }
    val officeDmThread = remember { mutableStateOf<String?>(null) }
    // A request from elsewhere (office, work, a notification, a search hit) to show a chat.
    val openPlace by app.openPlace.collectAsState()
    // Keyed on the request, so it runs for each new id; resetting the flow to null afterwards lets
    // the same chat be asked for again later, since an unchanged value would not rerun the effect.
    LaunchedEffect(openPlace) {
        // A null request, including the reset below, does nothing.
        val id = openPlace ?: return@LaunchedEffect
        placeState.value = if (id == Config.CHANNEL) Place.Team else Place.Dm(id)
        // The query is cleared so the chat that is opened isn't filtered by an old search.
        queryState.value = ""
        app.openPlace.value = null
    }
    // A DM opened from the office shows as a popup over it: the newest 1:1 with that person, or a new one.
    LaunchedEffect(officeDm.value) {
        val pk = officeDm.value
        officeDmThread.value = null
        officeDmId.value = pk?.let {
            dmOf(it, app.relay.dms.value, app.relay.dmMessages.value, app.hiddenDms.value, app.keys.pubkeyHex)
                ?: app.startChatWithNote(it)
        }
    }
    // A thread that app.openThread asked for (from the office or a job) opens beside its chat.
    val opened by app.openedThread.collectAsState()
    // Looks the root up in the team channel and then every DM; a root not yet loaded is assumed to
    // be in the team channel.
    LaunchedEffect(opened) {
        val root = opened ?: return@LaunchedEffect
        val chat = (app.relay.messages.value + app.relay.dmMessages.value.values.flatten()).firstOrNull { it.id == root }
            ?.let { chatOf(it) } ?: Config.CHANNEL
        panelState.value = Panel(root, false, chat)
        // Cleared so the same thread can be asked for again.
        app.openedThread.value = null
    }
    // Made once; it holds the state objects rather than their values, so it always sees the
    // current ones.
    val keys = remember { MainLayoutKeyHandler(app, viewingState, dmPopThread, dmPop, officeDm, officeFull, panelState, queryState) }
    // Channels open in place with the thread panel; a DM opens as a popup over the current place,
    // which stays unchanged.
    val openChatThread = { chat: String, root: String ->
        if (chat == Config.CHANNEL || chat in app.relay.channels.value) {
            placeState.value = if (chat == Config.CHANNEL) Place.Team else Place.Dm(chat)
            panelState.value = Panel(root, false, chat)
        } else {
            dmPop.value = chat
            dmPopThread.value = root
        }
    }
    CompositionLocalProvider(LocalApp provides app) {
        Box(Modifier.fillMaxSize().onPreviewKeyEvent(keys)) {
            Row(Modifier.fillMaxSize()) {
                // The office's full-screen mode hides the sidebar.
                if (!full) {
                    Sidebar(app, placeState, messages, dmMessages, hiddenDms, scope)
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    // MainLayoutContent returns content, invoked here inside the centre Box.
                    MainLayoutContent(app, window, messages, dmMessages, full, placeState, deleted, queryState, panelState,
                        viewingState, hiddenDms, officeFull)()
                }
                // The thread panel sits to the right of the centre whenever one is set.
                panelState.value?.let { p ->
                    VerticalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    ThreadPanel(app, p, messages.value, dmMessages.value, deleted.value, window,
                        { panelState.value = null }, { viewingState.value = it })
                }
            }
            // Closing sets app.officeDm to null, which reruns the effect above and clears the id.
            officeDmId.value?.let { id ->
                if (officeDm.value != null) DmPopup(app, id, officeDmThread.value, { officeDmThread.value = it }, window,
                    { viewingState.value = it }, { app.officeDm.value = null })
            }
            // Closing clears both the chat and its thread, so reopening starts at the chat.
            dmPop.value?.let { id ->
                DmPopup(app, id, dmPopThread.value, { dmPopThread.value = it }, window, { viewingState.value = it },
                    { dmPop.value = null; dmPopThread.value = null })
            }
            app.profileOf.collectAsState().value?.let { pk -> ProfileSheet(app, pk) }
            // openJob pairs an event id with the agent; the sheet shows only while that job is
            // still among the board's jobs, and both of its callbacks clear openJob.
            app.openJob.collectAsState().value?.let { (id, agent) ->
                LocalJobs.current.firstOrNull { it.ev.id == id && it.agent == agent }?.let { job ->
                    JobSheet(app, job, { app.openJob.value = null }, { app.openJob.value = null })
                }
            }
            // A pick closes this sheet before opening the thread, so only the chat or popup
            // remains.
            app.showUnreadThreads.collectAsState().value?.let { chat ->
                UnreadThreads(app, chat, messages.value, dmMessages.value, deleted.value,
                    { app.showUnreadThreads.value = null }) { c, root -> app.showUnreadThreads.value = null; openChatThread(c, root) }
            }
            // The sidebar's Waiting row sets showWaiting; closing the sheet resets it.
            if (app.showWaiting.collectAsState().value) WaitingList(app) { app.showWaiting.value = false }
            // The file viewer is the last child, drawn over every other overlay.
            viewingState.value?.let { url -> FileViewer(app, url, window) { viewingState.value = null } }
        }
    }
}

/** The thread of [p] beside its chat, or a loading line until its root is in. */
@Composable
private fun ThreadPanel(
    app: DesktopApp, p: Panel, messages: List<Event>, dmMessages: Map<String, List<Event>>, deleted: Set<String>,
    window: Frame, onClose: () -> Unit, onView: (String) -> Unit,
) {
    // A panel with no chat belongs to the team channel.
    val chat = p.chat ?: Config.CHANNEL
    val all = if (chat == Config.CHANNEL) messages else dmMessages[chat].orEmpty()
    // The shown thread groups map each root to its messages; an unknown root gives an empty group.
    val group = Threads.groupShown(all, deleted)[p.rootId].orEmpty()
    // When the root itself isn't among the loaded messages, the group's first message takes its
    // place.
    val root = all.firstOrNull { it.id == p.rootId } ?: group.firstOrNull()
    // Runs again whenever the root changes or the group's size changes.
    LaunchedEffect(p.rootId, group.size) { loadThread(app, p.rootId) }
    // While nothing is known, a click on the loading line closes the panel.
    if (root == null) {
        Text(zhEn("正在载入这个 thread…", "Loading this thread…"),
            Modifier.width(440.dp).clickable(onClick = onClose).padding(24.dp), fontSize = 14.sp)
        return
    }
    // With the real root, its own id is filtered out of the group; with a fallback root, that
    // first message is dropped. Example: group [a, b, c] and root a not loaded gives root a from
    // the group and replies [b, c].
    val replies = if (root.id == p.rootId) group.filter { it.id != root.id } else group.drop(1)
    // The title is the first value Topic.forEvent gives for the root, with every message of the
    // chat available by id and shown through app.present; the panel is 440 dp wide.
    SidePanel(app, Topic.forEvent(root, all.associateBy { it.id }) { app.present(it).body }.first, root, replies, p.chat, window,
        440.dp, onClose, onView, "✕")
}

/** A dimmed backdrop that closes on click, with a card that keeps its clicks. */
@Composable
private fun Sheet(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Clicks on the backdrop close the sheet, with no ripple since the indication is null.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
        .clickable(remember { MutableInteractionSource() }, null, onClick = onClose), contentAlignment = Alignment.Center) {
        // The card's empty clickable catches clicks so they don't fall through to the backdrop and
        // close it; content past 640 dp scrolls.
        Surface(Modifier.width(520.dp).heightIn(max = 640.dp).clickable(remember { MutableInteractionSource() }, null) {},
            shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 12.dp) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content()
            }
        }
    }
}

/** Someone's profile: photo, name, about, and a direct chat (plus the office's pick or job when opened from there). */
@Composable
private fun ProfileSheet(app: DesktopApp, pk: String) {
    val pick by app.profilePick.collectAsState()
    val job by app.profileJob.collectAsState()
    // Every field that opened or shaped the card is cleared, so the next card starts without an
    // old pick, job or office origin.
    val close = {
        app.profileOf.value = null
        app.profilePick.value = null
        app.profileJob.value = null
        app.profileFromOffice.value = null
    }
    Sheet(close) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The picture is read once here, not collected, so it doesn't follow a later profile
            // update while the card is open.
            Avatar(app, pk, app.relay.profiles.value[pk]?.picture, 64) {}
            Spacer(Modifier.width(14.dp))
            Text(app.displayName(pk), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // A restricted member sees only the name of another member.
        val nameOnly = KagePerms.nameOnlyCard(app.keys.pubkeyHex, app.relay.kageRoles.value, pk, app.knownAgents())
        // The about text is withheld for a name-only card.
        if (!nameOnly) app.aboutOf(pk)?.let { Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Their level by messages said, the board's rows they are working on, and, opened from the
        // office, what they are doing now and the job the card opens.
        val xp = app.xp.collectAsState().value[pk] ?: 0
        // withinLevel splits the XP into progress within the current level and that level's span;
        // the bar fills into/span, e.g. 30 of 100 gives 0.3.
        val (into, span) = Progress.withinLevel(xp)
        val board = app.relay.taskBoard.collectAsState().value
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Lv ${Progress.level(xp)}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            LinearProgressIndicator({ into.toFloat() / span }, Modifier.width(120.dp))
            // The count of board rows this person is working on shows only when above zero.
            board?.workingOf(listOf(app.name(pk)))?.takeIf { it > 0 }?.let { n ->
                Text(zhEn("$n 件正在做", "$n working"), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
            }
        }
        // Office-only details appear only when the office opened the card for this same person.
        val fromOffice = app.profileFromOffice.collectAsState().value == pk
        val live = app.liveShown.collectAsState().value
        val jobs = LocalJobs.current
        val cardJob = if (fromOffice) Office.cardJob(jobs, pk, job, live) else null
        if (fromOffice) {
            val rows = board?.of(app.name(pk)).orEmpty()
            // Office.nowLines is given the current time in Unix seconds.
            for (line in Office.nowLines(pk, live, jobs, rows, System.currentTimeMillis() / 1000)) Text(line, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No direct chat with oneself or from a name-only card.
            if (pk != app.keys.pubkeyHex && !nameOnly) Button(onClick = { close(); app.openChat(pk) }) { Text(zhEn("💬 私聊", "💬 Direct chat")) }
            // The pick button shows only when the pick is for this person; choose runs before
            // close clears profilePick.
            pick?.takeIf { it.first == pk }?.let { (_, choose) ->
                Button(onClick = { choose(); close() }) { Text(zhEn("选这个", "Choose")) }
            }
            (cardJob?.ev?.id ?: job)?.let { id -> Button(onClick = { close(); app.openJob.value = id to pk }) { Text(zhEn("看这个任务", "Open the job")) } }
            TextButton(onClick = close) { Text(zhEn("关闭", "Close")) }
        }
        // Their newest messages; a click jumps to one in its chat.
        if (!nameOnly) messagesOf(pk, app.relay.messages.value, app.relay.dmMessages.value).takeLast(50).asReversed().forEach { e ->
            Text("${timeLabel(e.createdAt)}  ${app.present(e).body.replace('\n', ' ')}",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { close(); app.openEvent(e.id) }.padding(6.dp),
                maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
        }
    }
}

/** Threads of [chat] with replies the user hasn't seen; a pick opens the thread. */
@Composable
private fun UnreadThreads(
    app: DesktopApp, chat: String, messages: List<Event>, dmMessages: Map<String, List<Event>>, deleted: Set<String>,
    onClose: () -> Unit, onOpen: (String, String) -> Unit,
) {
    val threadSeen by app.threadSeen.collectAsState()
    val me = LocalMe.current
    val all = if (chat == Config.CHANNEL) messages else dmMessages[chat].orEmpty()
    val byId = all.associateBy { it.id }
    // Counts each thread's replies from others that are newer than the thread's seen time, with 0
    // for a never-seen thread; threads with none are left out. Example: seen at 100 and others'
    // replies at 90, 120 and 130 give 2.
    val open = Threads.groupShown(all, deleted).mapNotNull { (root, replies) ->
        val new = replies.count { it.pubkey != me && it.createdAt > (threadSeen[root] ?: 0L) }
        // When the root isn't loaded, the first reply stands in for its author and text.
        if (new > 0) Triple(root, byId[root] ?: replies.first(), new) else null
    }
    Sheet(onClose) {
        Text(zhEn("有新回复的 thread", "Threads with new replies"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (open.isEmpty()) Text(zhEn("都看过了", "All caught up"))
        // Each line shows the author, the message flattened to one line and, in brackets, the
        // new-reply count.
        open.forEach { (root, ev, new) ->
            Text("${app.displayName(ev.pubkey)}：${app.present(ev).body.replace('\n', ' ')}  ($new)",
                Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onOpen(chat, root) }.padding(8.dp),
                maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
        }
    }
}

/** The questions waiting for the user's answer; a pick jumps to the question, ✕ sets it aside. */
@Composable
private fun WaitingList(app: DesktopApp, onClose: () -> Unit) {
    // The same list the sidebar counts, so both agree.
    val waiting = rememberWaiting(app)
    Sheet(onClose) {
        Text(zhEn("等你回复", "Waiting for you"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (waiting.isEmpty()) Text(zhEn("没有等你回复的问题", "Nothing is waiting for you"))
        waiting.forEach { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The sheet closes before jumping, so the message opens in view.
                Text("${app.displayName(e.pubkey)}：${app.present(e).body.replace('\n', ' ')}",
                    Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable { onClose(); app.openEvent(e.id) }.padding(8.dp),
                    maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 14.sp)
                Text("✕", Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                    // Sets the question aside with the current Unix time in seconds; the sheet
                    // stays open so more can be dismissed.
                    app.relay.ignoreWaiting(mapOf(e.id to System.currentTimeMillis() / 1000))
                }.padding(6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
