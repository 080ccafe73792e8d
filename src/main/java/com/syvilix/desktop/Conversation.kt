package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Edits
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.Threads
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.dmOthers
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.partnerFrom
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.ui.scrollToMentionTarget
import com.syvilix.buzzassistant.zhEn

import java.awt.Frame

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The chat a message was said in: its group tag, else the team channel. */
internal fun chatOf(e: Event): String = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL

/** A chat's name: the main channel's label, a channel's name, or the people of a DM. */
internal fun chatTitle(app: DesktopApp, id: String): String = when (id) {
    // The main channel is checked first, so its label wins even if the channel map also holds it.
    Config.CHANNEL -> Config.mainChannelLabel(app.relay.mainChannelName.value)
    in app.relay.channels.value -> app.relay.channels.value[id].orEmpty()
    else -> app.relay.dms.value[id]?.let { people -> dmOthers(people, app.keys.pubkeyHex).joinToString("、") { app.displayName(it) } } ?: id
}

/** Asks the relay for a thread's messages around its root, when the root is loaded. */
internal fun loadThread(app: DesktopApp, rootId: String) {
    val all = app.relay.messages.value + app.relay.dmMessages.value.values.flatten()
    // Nothing is requested when the root is in neither the team messages nor any DM.
    val root = all.firstOrNull { it.id == rootId } ?: return
    app.relay.loadAround(root)
}

/**
 * A chat: its messages newest at the bottom (older pages load when scrolled to the top), search
 * hits while [query] is set, and the composer. [onOpenThread] gets the message id whose thread to
 * open, [onView] (if any) a file url to show. [loadOlder] asks for an older page at once, before the
 * user scrolls up.
 */
@Composable
fun Conversation(
    app: DesktopApp, place: Place, messages: List<Event>, deleted: Set<String>, query: String,
    window: Frame?, onOpenThread: (String) -> Unit, onView: ((String) -> Unit)?, onClearQuery: () -> Unit,
    loadOlder: Boolean = false,
) {
    val dm = (place as? Place.Dm)?.id
    val chat = dm ?: Config.CHANNEL
    // This chat is the one on screen (no notifications for it, and it is what markReadNow marks).
    DisposableEffect(chat) {
        // When another chat was already being viewed, ViewingChatRestore gets it. Otherwise, on
        // dispose, the chat is cleared only if it is still this one, so a chat that took over
        // later stays set.
        val under = app.viewingChat
        app.viewingChat = chat
        if (under != null) ViewingChatRestore(app, chat, under)
        else onDispose { if (app.viewingChat == chat) app.viewingChat = null }
    }
    val seen by app.seen.collectAsState()
    // Keyed on the message count, so each new message in view is marked read while the app counts
    // as seen.
    LaunchedEffect(chat, messages.size, seen) { if (seen) app.markReadNow() }
    LaunchedEffect(chat, loadOlder) { if (loadOlder) app.relay.loadOlder(chat) }

    val searching = query.isNotBlank()
    val onlyHere = remember { mutableStateOf(true) }
    var hits by remember { mutableStateOf<List<Event>>(emptyList()) }
    // A new query restarts this effect and cancels the pending delay, so only the last query
    // settled for 300 ms reaches the relay.
    LaunchedEffect(query, onlyHere.value, chat) {
        // Old hits stay in memory after the search ends; shown ignores them unless searching.
        if (!searching) return@LaunchedEffect
        // Waits for typing to settle before asking the relay.
        delay(300)
        hits = app.relay.search(query, if (onlyHere.value) listOf(chat) else null)
    }
    val byId = remember(messages) { messages.associateBy { it.id } }
    val threads = remember(messages, deleted) { Threads.groupShown(messages, deleted) }
    // Newest first, to match the reversed list: only top-level messages, or the hits of a search.
    val shown = remember(messages, deleted, searching, hits, query) {
        // Relay hits come first, so distinctBy keeps the relay's copy when a local message matches
        // too. Local matching ignores case.
        if (searching) (hits + messages.filter { it.content.contains(query, ignoreCase = true) })
            .distinctBy { it.id }.filter { it.id !in deleted }.sortedByDescending { it.createdAt }
        // Reversed before the stable sort, so of one second's messages the last to arrive draws lowest.
        else messages.asReversed().filter { it.id !in deleted && !Threads.isReply(it) }.sortedByDescending { it.createdAt }
    }
    // Message id to its thread root, only for messages that have one.
    val rootOf = remember(shown) { shown.mapNotNull { e -> threadRoot(e)?.let { e.id to it } }.toMap() }
    val flash = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // A jump (from the office, a notification or a search) scrolls to the message once it is loaded;
    // a reply opens its thread.
    val jump by app.pendingJump.collectAsState()
    LaunchedEffect(jump, shown) {
        val id = jump ?: return@LaunchedEffect
        // A jump to a reply lands on its root, which is what the list shows.
        val target = byId[id]?.let { threadRoot(it) } ?: id
        val i = shown.indexOfFirst { it.id == target }
        if (i < 0) return@LaunchedEffect
        // Cleared only once the target is in the list. Until then the effect waits and runs again
        // when shown changes.
        app.pendingJump.value = null
        if (target != id) onOpenThread(id)
        flash.value = target
        scrollToMentionTarget(listState, i to target)
    }
    // Its own effect: clearing pendingJump above restarts the jump effect, which would cancel this wait.
    LaunchedEffect(flash.value) { if (flash.value != null) { delay(2_000); flash.value = null } }
    // The keyed, reversed list keeps its bottom item in place as a newer one comes, which would leave the newest
    // below the screen: follow it when the one before it was on screen, and always after the user's own send.
    // A burst restarts this effect mid-scroll, cancelling it: [following] stays set then, so the next one follows
    // on; a scroll the user breaks off (this effect still active) clears it.
    val newest = shown.firstOrNull()
    val before = remember { mutableStateOf<String?>(null) }
    val following = remember { mutableStateOf(false) }
    LaunchedEffect(newest?.id) {
        val was = before.value
        before.value = newest?.id
        // The first newest after opening never scrolls, so the list keeps its place. Searches
        // never follow either.
        if (searching || newest == null || was == null) return@LaunchedEffect
        if (following.value || newest.pubkey == app.keys.pubkeyHex || listState.layoutInfo.visibleItemsInfo.any { it.key == was }) {
            following.value = true
            // following stays true only when the scroll was cancelled, that is, when isActive is
            // false.
            try { listState.animateScrollToItem(0) } finally { following.value = !isActive }
        }
    }

    val noMore by app.relay.noMoreOlder.collectAsState()
    val noMoreIn by app.relay.noMoreOlderIn.collectAsState()
    val olderFailed = app.relay.olderFailedIn.collectAsState()
    val pick = { id: String, h: String ->
        app.pendingJump.value = id
        if (h != chat) app.openPlace.value = h
        onClearQuery()
    }
    // While searching, a tap on a hit jumps to it, possibly in another chat, instead of opening a
    // thread.
    val open: (String) -> Unit = if (searching) { id ->
        (byId[id] ?: shown.firstOrNull { it.id == id })?.let { SearchResultPickAction(app, chatOf(it), it, pick)() }
    } else onOpenThread
    // The clicked file itself: a file sent in parts is rejoined, as the Files place does.
    val viewOf = { f: FileItem -> openFile(app, f, app.scope, { s, done -> if (done) app.popup(Popup(f.name, s, null)) }) { onView?.invoke(it) } }

    Column(Modifier.fillMaxSize()) {
        val bgId by app.chatBg.collectAsState()
        val bg = remember(bgId) { chatBgBrush(app) }
        Box(Modifier.weight(1f).fillMaxWidth().then(bg?.let { Modifier.background(it) } ?: Modifier)) {
            // reverseLayout puts index 0 at the bottom, so the newest-first list draws newest
            // lowest and the last item sits at the top.
            LazyColumn(Modifier.fillMaxSize(), state = listState, reverseLayout = true) {
                items(shown.size, key = { shown[it].id }) { i ->
                    ConversationItem(shown, shown, rootOf, flash, app, threads, open, viewOf, byId)(this, i)
                }
                if (searching) item { SearchResultsItemContent(hits, query, onlyHere).invoke(this) }
                else item {
                    // The team channel uses one shared "no more" flag; each DM is looked up in its
                    // own set.
                    with(ConversationOlderLoader(dm, if (dm == null) noMore else dm in noMoreIn, app, shown, olderFailed)) { invoke() }
                }
            }
        }
        ChatFooter(app, chat, messages, deleted)
        Composer(app, null, dm, window)
    }
}

/** Who is typing, and the threads of this chat with replies not yet seen. */
@Composable
private fun ChatFooter(app: DesktopApp, chat: String, messages: List<Event>, deleted: Set<String>) {
    val scheme = MaterialTheme.colorScheme
    val typing by app.relay.typing.collectAsState()
    val threadSeen by app.threadSeen.collectAsState()
    val me = LocalMe.current
    // A ticking clock, so the line clears once the typing window ends without anything else redrawing it.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(typing) {
        while (true) {
            now = System.currentTimeMillis()
            // The loop ends once every typing event is 8 s old or more. A new typing map restarts
            // it.
            if (typing.values.none { now - it < 8_000 }) break
            delay(1_000)
        }
    }
    // A typing event names no chat here, so only the people of this chat show: a DM's, a channel's members, the company's.
    val people = app.relay.dms.value[chat] ?: app.relay.channelMembers.value[chat] ?: app.relay.members.value
    val typers = typing.filter { (pk, at) -> pk != me && pk in people && now - at < 8_000 }.keys.map { app.displayName(it) }
    val unseen = remember(messages, deleted, threadSeen) {
        Threads.groupShown(messages, deleted).count { (root, replies) ->
            replies.any { it.pubkey != me && it.createdAt > (threadSeen[root] ?: 0L) }
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
        if (typers.isNotEmpty()) Text(zhEn("${typers.joinToString("、")} 正在输入…", "${typers.joinToString(", ")} typing…"),
            Modifier.weight(1f), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        else Box(Modifier.weight(1f))
        if (unseen > 0) Text(zhEn("💬 $unseen 个 thread 有新回复", "💬 $unseen threads with new replies"),
            Modifier.clip(RoundedCornerShape(8.dp)).clickable { app.showUnreadThreads.value = chat }.padding(4.dp),
            color = scheme.primary, fontSize = 12.sp)
    }
    // Who is at work in this chat now, each with a Stop for their turn and what Stop answered.
    val scope = rememberCoroutineScope()
    // Keyed on chat, so Stop's answer goes away when the chat changes.
    var stopped by remember(chat) { mutableStateOf<String?>(null) }
    for (j in WorkBoard.nowWorking(LocalJobs.current, chat)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Text(zhEn("${app.displayName(j.agent)} 正在做：", "${app.displayName(j.agent)} is working on: ") + Office.brief(j.ev.content),
                Modifier.weight(1f), color = scheme.primary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(zhEn("停止", "Stop"), Modifier.clip(RoundedCornerShape(8.dp)).clickable { scope.launch { stopped = stopJobTurn(app, j) } }
                .padding(horizontal = 6.dp), color = scheme.error, fontSize = 12.sp)
        }
    }
    stopped?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = scheme.onSurfaceVariant, fontSize = 12.sp) }
}

/**
 * The message box of a chat or thread: it holds the draft of its chat (kept in prefs), the
 * pending files (the target of drops and screenshots while shown), the mention picker, the edit or
 * quote picked for this box, and hands the drawing to [ComposerBody].
 */
@Composable
fun Composer(app: DesktopApp, threadRoot: Event?, dm: String?, window: Frame?, onSent: () -> Unit = {}) {
    val scheme = MaterialTheme.colorScheme
    val draftKey = Confirm.draftKey(threadRoot?.id, dm)
    val chat = threadRoot?.tag("h")?.getOrNull(1) ?: dm ?: Config.CHANNEL
    // Keyed on the draft key, so moving to another chat or thread reloads its saved draft and
    // starts fresh pending, error and sending state.
    val text = remember(draftKey) { mutableStateOf(TextFieldValue(app.prefs.string(draftKey) ?: "")) }
    val pending = remember(draftKey) { MutableStateFlow<List<Attachment>>(emptyList()) }
    val files = pending.collectAsState()
    // Drops and screenshots go to the composer shown last. DropTargetReset handles the handover
    // when this one leaves.
    DisposableEffect(pending) {
        app.dropTarget = pending
        DropTargetReset(app, pending)
    }
    val error = remember(draftKey) { mutableStateOf<String?>(null) }
    val sending = remember(draftKey) { mutableStateOf(false) }
    // Not keyed, so the recorder, focus and picker state outlive a switch of chat.
    val voice = remember { DesktopVoice() }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val sel = remember { mutableIntStateOf(0) }
    val mentionClosed = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    val beforeEdit = remember { mutableStateOf<TextFieldValue?>(null) }

    // An edit or quote belongs to the box it was picked for: same chat, same thread.
    val editingAny by app.editing.collectAsState()
    val quotingAny by app.quoting.collectAsState()
    val editing = editingAny?.takeIf { Edits.inThisBox(chatOf(it), threadRoot(it), threadRoot?.id, chat) }
    val quoting = quotingAny?.takeIf { Edits.inThisBox(chatOf(it), threadRoot(it), threadRoot?.id, chat) }
    LaunchedEffect(editing) { composeEditEffect(editing, app, draftKey, beforeEdit, text, focus) }
    val returned = app.returnedDrafts.collectAsState()
    LaunchedEffect(returned.value, draftKey) { composeDraftEffect(draftKey, editing, app, returned, sending, text, error) }

    val me = LocalMe.current
    val members by app.relay.members.collectAsState()
    val channelMembers by app.relay.channelMembers.collectAsState()
    val mention = MENTION_AT_CURSOR.find(text.value.text.substring(0, text.value.selection.start))
    // After the picker is closed for exactly this "@partial", no names show until the partial
    // changes.
    val matches = if (mention == null || mention.value == mentionClosed.value) emptyList()
    else ((channelMembers[chat] ?: members) - me).map { app.displayName(it) }
        .filter { it.startsWith(mention.groupValues[1], ignoreCase = true) }.distinct().sorted().take(8)
    val team = threadRoot == null && dm == null
    val dms by app.relay.dms.collectAsState()
    val teamMsgs by app.relay.messages.collectAsState()
    val partner = when {
        // The first DM member who is neither you nor Config.LUCAS.
        dm != null -> dms[dm]?.firstOrNull { it != me && it != Config.LUCAS }
        // Recomputed when the channel changes, not on every keystroke.
        team -> remember(teamMsgs) { partnerFrom(teamMsgs, Config.LUCAS_KEYS + me, System.currentTimeMillis(), fallback = null) }
        else -> null
    }
    val confirming = app.unconfirmed.collectAsState().value.count { it.draftKey == draftKey }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        ComposerBody(threadRoot, dm, app, scheme, editing, quoting, files, pending, confirming, error, voice, scope,
            onSent, team, sending, partner, focus, matches, sel, text, draftKey, mention, mentionClosed, window, picking)(this)
    }
}

/**
 * A thread beside (or over) its chat: the root, its replies and a composer for the thread.
 * Opening it marks the thread seen.
 */
@Composable
fun SidePanel(
    app: DesktopApp, title: String, root: Event, replies: List<Event>, chat: String?, window: Frame?,
    width: Dp, onClose: () -> Unit, onView: (String) -> Unit, closeLabel: String,
) {
    val scheme = MaterialTheme.colorScheme
    LaunchedEffect(root.id, replies.size) {
        // Seconds, matching the createdAt values it is compared against in ChatFooter.
        val now = System.currentTimeMillis() / 1000
        // Stored locally, saved, and sent to the relay, so other sessions see it as seen.
        app.threadSeen.value = app.threadSeen.value + (root.id to now)
        app.saveThreadSeen()
        app.relay.addThreadSeen(mapOf(root.id to now))
    }
    val listState = rememberLazyListState()
    // The root is item 0, so index replies.size is the last reply.
    LaunchedEffect(replies.size) { if (replies.isNotEmpty()) listState.animateScrollToItem(replies.size) }
    val viewOf = { f: FileItem -> openFile(app, f, app.scope, { s, done -> if (done) app.popup(Popup(f.name, s, null)) }, onView) }
    Column(Modifier.width(width).fillMaxHeight()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(closeLabel, Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = onClose).padding(horizontal = 8.dp, vertical = 2.dp),
                color = scheme.onSurfaceVariant, fontSize = 14.sp)
        }
        HorizontalDivider(color = scheme.outlineVariant)
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            item { MessageRow(app, root, true, emptyList(), {}, viewOf, null) }
            items(replies, key = { it.id }) { r -> MessageRow(app, r, true, emptyList(), {}, viewOf, null) }
        }
        // Thread replies in the main channel pass a null DM; only a DM chat id is passed on.
        Composer(app, root, chat?.takeIf { it != Config.CHANNEL }, window)
    }
}
