/*
 * Supplies the desktop office screen: the office pictures and sprite cuts, plus the roster, asks,
 * unanswered messages, faces and wall that OfficeView draws. Most data arrives as StateFlows from
 * the app and the relay and is collected as Compose state. It is then folded into remembered
 * values whose keys decide when each list is worked out again. Building pack and sprite loading
 * run off the main thread when the roster first enters composition, and what they publish comes
 * back as remember keys. Clicks go to small helpers that set app state, such as the open place,
 * the pending jump or the shown profile, or that write folded flags into prefs.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.LiveState
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.OfficeSprite
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.Profile
import com.syvilix.buzzassistant.Reaction
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TeamGraph
import com.syvilix.buzzassistant.TurnNote
import com.syvilix.buzzassistant.TurnNotes
import com.syvilix.buzzassistant.Unreplied
import com.syvilix.buzzassistant.Waiting
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.plain
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.ui.BoardActions
import com.syvilix.buzzassistant.ui.GraphBoard
import com.syvilix.buzzassistant.ui.LineIcons
import com.syvilix.buzzassistant.ui.OfficeArt
import com.syvilix.buzzassistant.ui.OfficeChatPicker
import com.syvilix.buzzassistant.ui.OfficeFolds
import com.syvilix.buzzassistant.ui.OfficeView
import com.syvilix.buzzassistant.ui.QuotaTile
import com.syvilix.buzzassistant.ui.WorkProgress
import com.syvilix.buzzassistant.ui.seesHostUsage
import com.syvilix.buzzassistant.zhEn
import java.awt.Frame
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.BlendMode
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.syvilix.buzzassistant.RelayStatus
import com.syvilix.buzzassistant.ui.KageLines
import com.syvilix.buzzassistant.ui.OfficeQuotaBar
import com.syvilix.buzzassistant.ui.officeCostLines
import com.syvilix.buzzassistant.ui.officeUsageLines
import com.syvilix.buzzassistant.ui.officeQuotaTiles
import com.syvilix.buzzassistant.ui.quotaLeft
import com.syvilix.buzzassistant.ui.rememberTickingNow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Prefs key for whether the usage bar is folded; it matches the literal key that OfficeQuota and
 * officeQuotaToggle read and write.
 */
const val OFFICE_QUOTA_FOLDED = "office_quota_folded"
/**
 * Prefs key for the picked office chat id; OfficePlace reads and stores the same string as a
 * literal.
 */
const val OFFICE_CHAT_KEY = "office_chat"

/**
 * Pairs the picture loader with the sprite cutter. Each call makes a new OfficeArt, and
 * OfficePlace only calls it when the pack or the sprite set changes.
 */
fun officeArt() = OfficeArt(::officePicture, ::cutOut)

// Looks for a bundled office picture (png, then webp); falls back to the building pack or sprites.
fun officePicture(n: String): ImageBitmap? {
    // The order matters: when a png and a webp share a name, the png wins.
    for (ext in listOf("png", "webp")) {
        // A missing resource gives a null stream and so null. A decode failure is caught by
        // runCatching and also becomes null, so both cases move on to the next extension.
        val bmp = runCatching {
            OfficeArt::class.java.getResourceAsStream("/office/$n.$ext")?.use { s ->
                Image.makeFromEncoded(s.readBytes()).toComposeImageBitmap()
            }
        }.getOrNull()
        if (bmp != null) return bmp
    }
    // Reached only when neither bundled format loaded.
    return officePackPicture(n)
}

fun officePackPicture(n: String): ImageBitmap? {
    // The pack read from disk, or null while none is set.
    val pack = OfficeBuildingPack.current()
    // A pack that lacks this picture also falls through to the streamed sprites, not only a
    // missing pack.
    val file = pack?.picture(n) ?: KageSprites.picture(n)
    // An unreadable or undecodable file gives null rather than an exception.
    return file?.let { f ->
        runCatching { Image.makeFromEncoded(f.readBytes()).toComposeImageBitmap() }.getOrNull()
    }
}

/** Cuts one sprite out of the sheet. */
fun cutOut(sheet: ImageBitmap, x: Int, y: Int, w: Int, h: Int): ImageBitmap {
    // A fresh premultiplied N32 bitmap of exactly w by h; it starts empty and receives only the
    // cut region.
    val out = Bitmap()
    out.allocPixels(ImageInfo.makeN32(w, h, ColorAlphaType.PREMUL))
    // Wraps the sheet as a Skia Image so it can be the draw source; the outer finally closes it.
    val img = Image.makeFromBitmap(sheet.asSkiaBitmap())
    try {
        // SRC blend copies the sheet's pixels, alpha included, instead of blending them over the
        // target.
        val paint = Paint().apply { blendMode = BlendMode.SRC }
        try {
            // Maps the source rectangle at (x, y) onto the whole target at the origin. On a sheet
            // of 16-pixel tiles, x = 32, y = 0, w = h = 16 takes the third tile of the top row.
            // The final true asks for strict sampling, which keeps filtering inside the source
            // rectangle so neighbouring sprites do not bleed in.
            Canvas(out).drawImageRect(
                img, Rect.makeXYWH(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat()),
                Rect.makeWH(w.toFloat(), h.toFloat()),
                SamplingMode.DEFAULT, paint, true,
            )
        } finally {
            // The native Skia objects are closed by hand; the nested finally blocks close the
            // paint and then the image even when drawing throws.
            paint.close()
        }
    } finally {
        img.close()
    }
    // Marks the pixels as fixed before the bitmap is handed to Compose.
    out.setImmutable()
    return out.asComposeImageBitmap()
}

/**
 * Loads picture faces for the people the art has no sprite for, keyed by their pk.
 */
@Composable
fun rememberOfficeFaces(
    app: DesktopApp,
    people: List<Office.Person>,
    art: OfficeArt,
): Map<String, ImageBitmap> {
    // With the girlfriend mode on, everyone but the owner shows the chosen photo; otherwise the profile picture.
    val profiles by app.relay.profiles.collectAsState()
    val gf by app.girlfriend.collectAsState()
    val chosen by app.gfPhotos.collectAsState()

    // Maps pk to url and is worked out again when the roster, profiles, mode or chosen photos
    // change; people whose look has a sprite are skipped.
    val want = remember(people, profiles, gf, chosen) {
        people.filter { art.person(it.look) == null }.mapNotNull { p ->
            val url = if (gf && p.pk != Config.LUCAS) chosen[p.pk]
                      else profiles[p.pk]?.picture
            // A blank url counts as none, so that person gets no entry.
            url?.takeIf { it.isNotBlank() }?.let { p.pk to it }
        }.toMap()
    }
    // The producer restarts whenever want changes, but the state object is kept, so the previous
    // faces stay shown until the new map is complete.
    return produceState(initialValue = emptyMap<String, ImageBitmap>(), want) {
        val faces = buildList {
            // Loads run one after another; a url that ImageCache cannot load just leaves that pk
            // without a face.
            for ((pk, url) in want) ImageCache.load(app, url)?.let { add(pk to it) }
        }
        // Published once at the end, so the view never sees a half-filled map.
        value = faces.toMap()
    }.value
}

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
    // Channel id to name; feeds the chat choice, its label and the picker list.
    val channels by app.relay.channels.collectAsState()
    val waiting = rememberWaiting(app)
    val frames by app.officeFrames.collectAsState()
    val people = rememberOfficePeople(app)
    // Worked out again only when the waiting list changes.
    val asks = remember(waiting) { Office.asks(waiting) }

    val pack by OfficeBuildingPack.state.collectAsState()
    val sprites by KageSprites.ready.collectAsState()
    // Rebuilt whenever the building pack or the sprite set changes.
    val art = remember(pack?.sha, sprites) { officeArt() }
    // Faces depend on the art, because only people the art has no sprite for are looked up.
    val faces = rememberOfficeFaces(app, people, art)

    val messages by app.relay.messages.collectAsState()
    val deleted by app.relay.deleted.collectAsState()
    // The stored pick, or null for the team channel, since the picker stores null for it.
    var picked by remember { mutableStateOf(app.prefs.string("office_chat")) }
    var pickChat by remember { mutableStateOf(false) }
    // Resolves the pick against the known channels, with the team channel as the default; a result
    // equal to Config.CHANNEL selects the team feed below.
    val chatId = Office.chatChannel(picked, channels, Config.CHANNEL)

    val dmMessages by app.relay.dmMessages.collectAsState()
    val hiddenDms by app.hiddenDms.collectAsState()
    // The team channel shows the raw feed. A DM passes its messages through app.shownDm together
    // with the hidden DM map, and a DM with no messages yet gives an empty list.
    val chatMessages = if (chatId == Config.CHANNEL) {
        messages
    } else {
        app.shownDm(chatId, dmMessages[chatId] ?: emptyList(), hiddenDms)
    }
    // Read inline, so a rename of the main channel recomposes this place.
    val mainLabel = Config.mainChannelLabel(app.relay.mainChannelName.collectAsState().value)

    // The wall follows the shown chat and is rebuilt when its messages or the deleted set change;
    // names come from the app's display names.
    val wall = remember(chatMessages, deleted) {
        Office.wall(chatMessages, deleted, { officePlaceDisplayName(app, it) })
    }

    // Starts open unless Brand.kage is on and the stored flag says folded; with any other brand it
    // starts open.
    var asksOpen by remember { mutableStateOf(!Brand.kage || !app.prefs.bool("office_asks_folded")) }
    // Built once for this composition; the lambdas read and write the folded prefs at click
    // time, so they track later changes without a rebuild.
    val folds = remember {
        // Without Brand.kage the view gets no fold callbacks at all, only null.
        if (!Brand.kage) null
        else OfficeFolds(
            folded = { officePlaceFolded(app, it) },
            keep = { id, folded -> officePlaceSetFolded(app, id, folded) },
        )
    }
    // Unanswered messages, then the ones already opened; unseen is the first list minus the
    // second.
    val unreplied = rememberUnreplied(app)
    val opened = rememberOpened(app, unreplied)
    // For example, three unanswered ids of which one was opened leave two unseen.
    val unseen = remember(unreplied, opened) { unreplied.filter { it.id !in opened } }

    val where = app.relay.kageHosts.collectAsState().value.where

    // The rings and "doing" lines of the avatars match the office: its working people count as busy.
    val busy = Office.busyOf(LocalBusy.current, people)
    // Derived from the busy set just worked out, so the rings and the doing lines agree.
    val doing = Office.doingOf(LocalDoing.current, busy, people)
    // Both locals are overridden only for OfficeView's subtree; readers outside it still see the
    // outer values.
    CompositionLocalProvider(LocalBusy provides busy, LocalDoing provides doing) { OfficeView(
        people, asks,
        onOpenEvent = { officePlaceOpenEvent(app, it) },
        onJoinChannel = { event ->
            app.openChannel(event.tag("h")?.getOrNull(1) ?: Config.CHANNEL)
        },
        onOpenUnread = { app.openEvent(it.id) },
        onOpenJob = { officePlaceOpenJob(app, it) },
        modifier = Modifier.fillMaxSize(),
        where = where,
        asksOpen = asksOpen,
        // Only Kage keeps the folded state of the asks across runs.
        onAsksOpen = if (Brand.kage) {
            { open -> asksOpen = open; app.prefs.put("office_asks_folded", !open) }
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
            // Only users that seesHostUsage admits get the usage bar; for everyone else the slot
            // is null.
            @Composable { OfficeQuota(app) }
        } else null,
        fullScreenButton = {
            if (onFull != null) {
                // The button exists only when a full-screen callback was given; otherwise the slot
                // draws nothing.
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onFull)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and the label both follow full and show the exit form while already
                    // in full screen.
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
                    // The chat slot is only built when onThread was given. The team chat opens
                    // threads through onThread directly.
                    if (chatId == Config.CHANNEL) {
                        Conversation(app, Place.Team, messages, deleted, "", window, thread, onView, {}, false)
                    } else {
                        // A DM routes threads through onChannelThread with the DM id, and a tap
                        // does nothing when that callback is absent.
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
    ) }

    // Picks which channel or DM the office chat shows.
    if (pickChat) {
        // The main channel always comes first under its label, then the rest sorted by name; the
        // team id is filtered from the rest so it is not listed twice. Picking the team channel
        // stores null, the same as never having picked.
        OfficeChatPicker(
            channels = listOf(Config.CHANNEL to mainLabel) +
                channels.entries.filter { it.key != Config.CHANNEL }
                    .sortedBy { it.value }.map { it.key to it.value },
            current = chatId,
            onPick = { id ->
                picked = id.takeIf { it != Config.CHANNEL }
                app.prefs.put("office_chat", picked)
            },
            onClose = { pickChat = false },
        )
    }
}

/** Builds the office blackboard view from live state, the task board, and the assistant profiles. */
@Composable
fun OfficeBlackboard(app: DesktopApp, modifier: Modifier) {
    // The jobs come from the composition local that an enclosing provider sets.
    val jobs = LocalJobs.current
    val live by app.liveShown.collectAsState()
    // Seconds since the epoch, read again on each recomposition.
    val now = System.currentTimeMillis() / 1000
    // Part of the graph's rebuild key; changes once a minute.
    val minutes = now / 60
    // now is captured when the graph is rebuilt, so the graph's time only moves when a key
    // changes, at most once per wall-clock minute.
    val graph = remember(jobs, minutes, live) {
        var g = TeamGraph.build(jobs, null, now)
        // Agents with a live turn that has not ended count as working.
        val liveWorking = live.turns.filter { it.endedAt == null }.map { it.agent }
        // Agents with an open live turn are added to whatever the jobs already marked as working.
        g = g.copy(working = g.working + liveWorking)
        g
    }
    val board by app.relay.taskBoard.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    val look = rememberJobLook(app)
    // The owner key is excluded and duplicates are dropped; the list is worked out again when
    // profiles change.
    val shown = remember(profiles) {
        app.officeAssistants().filter { it != Config.LUCAS }.distinct()
    }
    // A key with no profile name shows as the raw key.
    val nameOf: (String) -> String = { profiles[it]?.name ?: it }
    val byId = rememberAllById(app)
    // Rebuilt when the app or the id map changes, so the open action searches the current
    // messages.
    val actions = remember(app, byId) {
        // open reports true only when TaskBoard found a message for the row and it was opened;
        // false means nothing happened.
        BoardActions(
            open = { r -> TaskBoard.messageFor(r, byId.values)?.let { app.openEvent(it.id) } != null },
            cancel = { r -> app.cancelBoardRow(r) },
        )
    }
    GraphBoard(graph, look, modifier, board, shown, nameOf, actions)
}

/**
 * Progress strip under the office: a team graph, the agents working right now and, outside
 * Brand.kage, the work board view.
 */
@Composable
private fun OfficeProgress(app: DesktopApp) {
    val jobs = LocalJobs.current
    val live by app.liveShown.collectAsState()
    val now = System.currentTimeMillis() / 1000
    // Keyed on the current minute, so the graph is rebuilt at most once a minute.
    val graph = remember(jobs, now / 60, live) {
        val g = TeamGraph.build(jobs, null, now)
        // As on the blackboard, agents with an open live turn join the working set.
        g.copy(working = g.working + live.turns.filter { it.endedAt == null }.map { it.agent })
    }
    val busy = LocalBusy.current
    val doing = LocalDoing.current
    val reactions by app.relay.reactions.collectAsState()
    val notes by app.relay.notes.collectAsState()
    val allById = rememberAllById(app)
    // Rebuilt when any of its seven inputs changes.
    val working = remember(busy, live, jobs, doing, reactions, notes, allById) {
        // The candidates are the busy set plus the agents with open live turns, minus the owner.
        // doing contributes each pk whose entry has a second part, and the owner key and the
        // user's key are passed together as one set.
        WorkBoard.workingNow(
            (busy + live.turns.filter { it.endedAt == null }.map { it.agent })
                .filterNot { it == Config.LUCAS },
            jobs,
            doing.mapNotNull { (pk, d) -> d.second?.let { pk to it } }.toMap(),
            allById,
            setOf(Config.LUCAS, app.keys.pubkeyHex),
            reactions.values,
            TurnNotes.byEvent(notes)
        )
    }
    val channels by app.relay.channels.collectAsState()
    val board by app.relay.taskBoard.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        val look = rememberJobLook(app)
        // Remembered per app, so the callback stays the same instance across recompositions.
        val openJob = remember(app) { { j: Job -> jobTapped(app, j) } }
        // Messages in the team channel or a known channel open their thread; DM messages give null
        // and open nothing.
        val openChan = remember<(Event) -> Unit>(app, channels) {
            { e -> channelEvent(app, channels, e)?.let { app.openThread(it) } }
        }
        val assistants = remember(profiles) {
            app.officeAssistants().filter { it != Config.LUCAS }.distinct()
        }
        // onName tries the lowercased key first, then the exact key, and uses the profile name
        // only when it is not blank. Otherwise it shows the first 24 characters of the key, so a
        // 64-character hex key shows its first 24.
        com.syvilix.buzzassistant.ui.WorkProgress(
            graph = graph,
            working = working,
            byId = allById,
            look = look,
            now = now,
            onJob = openJob,
            onEvent = openChan,
            board = board,
            profiles = assistants,
            onName = remember(profiles) {
                { k: String ->
                    (profiles[k.lowercase()] ?: profiles[k])?.name?.takeIf { it.isNotBlank() }
                        ?: k.take(24)
                }
            }
        )
        // The work board is shown only outside Brand.kage and is told whether anyone is working.
        if (!Brand.kage) {
            WorkBoardView(app, isEmpty = working.isEmpty())
        }
    }
}

/** The office card's action for a person, given the card's pick callback. */
fun officeCard(app: DesktopApp): (Office.Person, () -> Unit) -> Unit =
    { person, pick -> officeCardAction(app, person, pick) }

/**
 * Builds the office roster from the app's state. The result is remembered until
 * any of the watched inputs changes.
 */
@Composable
fun rememberOfficePeople(app: DesktopApp, jobs: List<Job>? = LocalJobs.current): List<Office.Person> {
    // Every value collected here is also a key of the final remember, so a change in any of them
    // rebuilds the roster.
    val taskBoard by app.relay.taskBoard.collectAsState()
    val live by app.liveShown.collectAsState()
    val plan by app.relay.planUsage.collectAsState()
    val kagePlan by app.relay.kageUsage.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    val anime by app.girlfriend.collectAsState()
    val aliases by app.aliases.collectAsState()
    val archived by app.relay.archived.collectAsState()
    val looks by KageOffice.looks.collectAsState()

    // Load the building pack off the main thread on entry.
    val pack by OfficeBuildingPack.state.collectAsState()
    // Runs once when this enters composition, with the blocking disk read moved to the IO
    // dispatcher. When the pack arrives through OfficeBuildingPack.state, pack changes and the
    // roster is rebuilt.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadOfficeData(app) } }

    // Load the sprite frames off the main thread on entry.
    val sprites by KageSprites.ready.collectAsState()
    // The same for the sprite frames; KageSprites.ready brings the result back as a key.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadOfficeFrames(app) } }

    // Ticks once a minute; keying the roster on it refreshes relative times.
    val minute by produceState(System.currentTimeMillis() / 60_000) {
        // The first tick comes 60 seconds after start, not on a minute boundary. Leaving
        // composition cancels the producer and ends the loop.
        while (true) { delay(60_000); value = System.currentTimeMillis() / 60_000 }
    }

    // Several keys, such as pack, sprites, aliases and archived, are not passed to Office.build;
    // they are keys only so that their changes rebuild the roster.
    return remember(
        jobs, taskBoard, live, plan, kagePlan, profiles, anime, aliases, archived, looks, pack, sprites, minute,
    ) {
        // live is pruned against the current time in seconds at rebuild time, and a null job list
        // becomes empty.
        Office.build(
            agents = app.officeAssistants(),
            realName = { pk -> rememberOfficePeopleName(app, pk) },
            shownName = { pk -> rememberOfficePeopleDisplayName(app, pk) },
            board = taskBoard,
            jobs = jobs.orEmpty(),
            live = live.pruned(System.currentTimeMillis() / 1000),
            plan = plan,
            kagePlan = kagePlan,
            looks = looks,
        )
    }
}

/**
 * Unwraps the current hidden DM map from its state.
 */
private fun officePlaceHiddenDms(hiddenDms: State<Map<String, Long>>): Map<String, Long> =
    hiddenDms.value

private fun officePlaceDisplayName(app: DesktopApp, id: String): String =
    app.displayName(id)

/**
 * Opens the chat an event belongs to and asks for a jump to that event.
 */
private fun officePlaceOpen(app: DesktopApp, e: Event) {
    // An event with no h tag, or an h tag with no second element, belongs to the team channel.
    val chat = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    // The event's surroundings are loaded first, and pendingJump is set before openPlace, so the
    // jump target is in place when the place switches.
    app.relay.loadAround(e)
    app.pendingJump.value = e.id
    app.openPlace.value = chat
}

private fun officePlaceAsksOpen(asksOpen: MutableState<Boolean>): Boolean =
    asksOpen.value

private fun officePlaceSetAsksOpen(asksOpen: MutableState<Boolean>, z: Boolean) {
    asksOpen.value = z
}

/**
 * Each fold id gets its own key: id "asks" reads office_asks_folded, the same key the asks toggle
 * writes.
 */
private fun officePlaceFolded(app: DesktopApp, id: String): Boolean =
    app.prefs.bool("office_${id}_folded")

private fun officePlaceSetFolded(app: DesktopApp, k: String, f: Boolean) {
    app.prefs.put("office_${k}_folded", f)
}

/**
 * Prefs store the folded flag, the opposite of open: opening writes false.
 */
private fun officePlaceToggleAsks(app: DesktopApp, asksOpen: MutableState<Boolean>, it: Boolean) {
    officePlaceSetAsksOpen(asksOpen, it)
    app.prefs.put("office_asks_folded", !it)
}

private fun officePlaceOpenUnseen(app: DesktopApp, e: Event) =
    officePlaceOpen(app, e)

/**
 * Takes the first question parsed from the content, so the content must yield at least one
 * question or first() throws; the text is disguised before display.
 */
private fun officePlaceAskLabel(app: DesktopApp, e: Event): String =
    "${app.displayName(e.pubkey)}：${app.disguise(Choices.questions(e.content).first().text)}"

/**
 * Returns the main channel label, a known channel's name, or the direct chat label when the h tag
 * names neither.
 */
private fun officePlaceChannelLabel(app: DesktopApp, channels: State<Map<String, String>>, e: Event): String {
    val c = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    return when {
        c == Config.CHANNEL -> "# ${Config.mainChannelLabel(app.relay.mainChannelName.value)}"
        channels.value.containsKey(c) -> "# ${channels.value[c]}"
        else -> zhEn("私聊", "Direct chat")
    }
}

private fun officePlaceOpenEvent(app: DesktopApp, event: Event) =
    officePlaceOpen(app, event)

/**
 * A job opens the event it came from.
 */
private fun officePlaceOpenJob(app: DesktopApp, job: Job) =
    officePlaceOpen(app, job.ev)

private fun officePlaceDisguise(app: DesktopApp, text: String): String =
    app.disguise(text)

private fun officePlaceSetFrames(app: DesktopApp, look: String, s: String) =
    app.setOfficeFrames(look, s)

/**
 * Points the office DM at this person's key.
 */
private fun officePlaceSelectDm(app: DesktopApp, person: Office.Person) {
    app.officeDm.value = person.pk
}

/**
 * Whitespace runs collapse to one space after trimming, so a multi-line message shows on a single
 * line after the sender's name.
 */
private fun officePlacePreview(app: DesktopApp, e: Event): String =
    "${app.displayName(e.pubkey)}：${app.disguise(plain(e.content)).trim().replace(Regex("\\s+"), " ")}"

/**
 * The pick is stored as given, the team channel id included.
 */
private fun officePlaceSelectChat(app: DesktopApp, picked: MutableState<String>, chat: String) {
    picked.value = chat
    app.prefs.put("office_chat", chat)
}

private fun officeQuotaUsage(usage: State<PlanUsage>): PlanUsage =
    usage.value

private fun officeQuotaIsOpen(open: MutableState<Boolean>): Boolean =
    open.value

private fun officeQuotaSetOpen(open: MutableState<Boolean>, z: Boolean) {
    open.value = z
}

/**
 * A tile labelled X with value 40% gives " · X 40%".
 */
private fun officeQuotaPart(tile: QuotaTile): CharSequence =
    " · ${tile.label} ${tile.value}"

/**
 * Flips open, then stores folded as the opposite of the new state: an open bar becomes folded and
 * writes true.
 */
private fun officeQuotaToggle(app: DesktopApp, open: MutableState<Boolean>) {
    officeQuotaSetOpen(open, !officeQuotaIsOpen(open))
    app.prefs.put("office_quota_folded", !officeQuotaIsOpen(open))
}

private fun officeBlackboardLive(live: State<LiveState>): LiveState =
    live.value

private fun officeBlackboardBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun officeBlackboardProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

private fun officeBlackboardName(profiles: State<Map<String, Profile>>, id: String): String? =
    officeBlackboardProfiles(profiles).get(id)?.name

private fun officeProgressLive(live: State<LiveState>): LiveState =
    live.value

private fun officeProgressReactions(reactions: State<Map<String, Reaction>>): Map<String, Reaction> =
    reactions.value

private fun officeProgressNotes(notes: State<List<TurnNote>>): List<TurnNote> =
    notes.value

private fun officeProgressChannels(channels: State<Map<String, String>>): Map<String, String> =
    channels.value

private fun officeProgressBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun officeProgressProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

/**
 * Shows the agent's profile focused on this job: the pick callback is cleared and the job's event
 * id is set, the reverse of officeCardAction.
 */
private fun jobTapped(app: DesktopApp, job: Job) {
    app.profilePick.value = null
    app.profileJob.value = job.ev.id
    app.profileFromOffice.value = job.agent
    app.profileOf.value = job.agent
}

/**
 * Same labelling as officePlaceChannelLabel, reading the channel map through the progress helper.
 */
private fun officeProgressChannelLabel(app: DesktopApp, channels: State<Map<String, String>>, e: Event): String {
    val c = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    return when {
        c == Config.CHANNEL -> "# ${Config.mainChannelLabel(app.relay.mainChannelName.value)}"
        officeProgressChannels(channels).containsKey(c) -> "# ${officeProgressChannels(channels)[c]}"
        else -> zhEn("私聊", "Direct chat")
    }
}

private fun officeProgressName(profiles: State<Map<String, Profile>>, id: String): String? =
    officeProgressProfiles(profiles).get(id)?.name

/** Shows [p]'s profile from the office, clearing any selected job. */
private fun officeCardAction(app: DesktopApp, p: Office.Person, pick: (() -> Unit)?) {
    // With no pick callback the pick is cleared; otherwise this person's key is paired with it.
    app.profilePick.value = pick?.let { p.pk to it }
    // A person pick clears the job, the reverse of jobTapped, so only one of the two is
    // ever set.
    app.profileJob.value = null
    app.profileFromOffice.value = p.pk
    app.profileOf.value = p.pk
}

private fun rememberOfficePeopleBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun rememberOfficePeopleLive(live: State<LiveState>): LiveState =
    live.value

private fun rememberOfficePeoplePlan(plan: State<PlanUsage>): PlanUsage =
    plan.value

private fun rememberOfficePeopleKagePlan(kagePlan: State<PlanUsage>): PlanUsage =
    kagePlan.value

private fun rememberOfficePeopleProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

private fun rememberOfficePeopleAnime(anime: State<Boolean>): Boolean =
    anime.value

private fun rememberOfficePeopleAliases(aliases: State<Map<String, String>>): Map<String, String> =
    aliases.value

private fun rememberOfficePeopleArchived(archived: State<Set<String>>): Set<String> =
    archived.value

private fun rememberOfficePeopleLooks(looks: State<Map<String, String>>): Map<String, String> =
    looks.value

private fun rememberOfficePeoplePack(pack: State<OfficeBuildingPack.Pack>): OfficeBuildingPack.Pack =
    pack.value

private fun rememberOfficePeopleSprites(sprites: State<Map<String, KageSprites.Ready>>): Map<String, KageSprites.Ready> =
    sprites.value

private fun rememberOfficePeopleMinute(minute: State<Long>): Long =
    minute.value

/**
 * The app's name for a key, given to Office.build as the real name, next to the display name
 * below.
 */
private fun rememberOfficePeopleName(app: DesktopApp, id: String): String =
    app.name(id)

private fun rememberOfficePeopleDisplayName(app: DesktopApp, id: String): String =
    app.displayName(id)

/**
 * The asks waiting for the user across the team feed, the DMs and the loaded history, minus the
 * ones the user chose to hide.
 */
@Composable
fun rememberWaiting(app: DesktopApp): List<Event> {
    val team by app.relay.messages.collectAsState()
    val dmMessages by app.relay.dmMessages.collectAsState()
    val history by app.relay.waitingHistory.collectAsState()
    val channels by app.relay.channels.collectAsState()
    val dms by app.relay.dms.collectAsState()
    val ignored by app.relay.waitingIgnored.collectAsState()
    // The host roster decides whose 【代答】 settles an ask (proxyTrusted), so its arrival works the list out again.
    val hosts by app.relay.kageHosts.collectAsState()
    // The user's keys are the owner keys plus this device's key; relay.proxyTrusted goes in as a
    // function reference, and hidden ids are removed afterwards.
    return remember(team, dmMessages, history, channels, dms, ignored, hosts) {
        Waiting.ofChats(team, dmMessages, history, channels.keys, dms, Config.LUCAS_KEYS + app.keys.pubkeyHex, app.relay::proxyTrusted)
            .filter { it.id !in ignored }
    }
}

/** Messages to the user, in the team feed and the DMs, that still have no answer from the user. */
@Composable
fun rememberUnreplied(app: DesktopApp): List<Event> {
    val team by app.relay.messages.collectAsState()
    val dmMessages by app.relay.dmMessages.collectAsState()
    val channels by app.relay.channels.collectAsState()
    val dms by app.relay.dms.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    return remember(team, dmMessages, channels, dms, profiles) {
        val me = Config.LUCAS_KEYS + app.keys.pubkeyHex
        // A DM chat stands for its one member who is not the user, as in Waiting.ofChats.
        val dmWith = { c: String -> if (c in channels) null else dms[c]?.filter { it !in me }?.singleOrNull() }
        // A single entry: Config.ownName applied to the user's profile name, which may be null.
        val names = setOf(Config.ownName(profiles[app.keys.pubkeyHex]?.name))
        // The names of everyone else who has a profile with a name.
        val others = profiles.filterKeys { it !in me }.values.mapNotNull { it.name }.toSet()
        // Team and DM messages are merged and deduplicated by id before the check, which gets the
        // current time in seconds.
        Unreplied.of(
            (team + dmMessages.values.flatten()).distinctBy { it.id }, me,
            System.currentTimeMillis() / 1000, dmWith, names = names, others = others,
        )
    }
}

/** The ids among [unreplied] that the user has already opened: read up to in their chat or thread, or opened as a mention. */
@Composable
fun rememberOpened(app: DesktopApp, unreplied: List<Event>): Set<String> {
    val seenAt by app.seenAt.collectAsState()
    val threadSeen by app.threadSeen.collectAsState()
    val mentions by app.relay.mentionOpened.collectAsState()
    return remember(unreplied, seenAt, threadSeen, mentions) {
        // The union of messages read up to in their chat or thread and the mentions already
        // opened.
        Unreplied.readIn(unreplied, Unreplied.marksWith(seenAt, threadSeen)) + mentions
    }
}

/** The thread a message opens in when it sits in the team channel or a known channel; null for a DM. */
fun channelEvent(app: DesktopApp, channels: Map<String, String>, e: Event): String? {
    val chat = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    // A reply opens its thread root, and a top-level message opens itself.
    return if (chat == Config.CHANNEL || chat in channels) threadRoot(e) ?: e.id else null
}

/** Blocking: gives the building pack its folder under the data dir and reads the current pack from disk. */
fun loadOfficeData(app: DesktopApp) {
    // Sets the root only once; later calls keep the first folder.
    if (OfficeBuildingPack.root == null) OfficeBuildingPack.root = File(dataDir, "office")
    // Called for its effect; the pack reaches the UI through OfficeBuildingPack.state.
    OfficeBuildingPack.current()
}

/** Blocking: publishes the streamed sprites whose pictures are already on disk. */
fun loadOfficeFrames(app: DesktopApp) {
    // Also sets the root, since the two loads are launched separately and either may run first.
    if (OfficeBuildingPack.root == null) OfficeBuildingPack.root = File(dataDir, "office")
    KageSprites.settle()
}

/** A picture file as a sprite image, one ARGB int per pixel. */
fun spriteImg(file: File): OfficeSprite.Img {
    // ImageIO.read returns null when no reader handles the file; that becomes an IOException with
    // a message naming the file.
    val img = ImageIO.read(file) ?: throw IOException(zhEn("读不了这张图：${file.name}", "Can't read this picture: ${file.name}"))
    // getRGB with scan size width fills a row-major array: a 16 by 8 picture gives 128 ints, and
    // pixel (x, y) sits at y * 16 + x.
    return OfficeSprite.Img(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
}

/** Visual style of an office quick-action button. */
private enum class QaStyle { ACCENT, OUTLINED, SOLID }

/** One office quick-action button: glyph, zh/en labels, tint, tap action and look.
 *  [secondary] marks the alternate action on the resting strip. */
private data class Qa(
    val glyph: String, val zh: String, val en: String, val tint: Color, val onTap: () -> Unit,
    val style: QaStyle = QaStyle.ACCENT, val secondary: Boolean = false
)

/**
 * Usage bar: under Brand.kage a foldable header with a summary and a refresh button, then, while
 * open, the quota bar with usage and cost lines.
 */
@Composable
internal fun OfficeQuota(app: DesktopApp) {
    val usage by app.relay.planUsage.collectAsState()
    val now = rememberTickingNow()
    // Under Kage the folded state comes from prefs; otherwise the bar is always open.
    val open = remember { mutableStateOf(!Brand.kage || !app.prefs.bool("office_quota_folded")) }
    /**
     * Scope for the manual refresh, cancelled when this leaves composition.
     */
    val scope = rememberCoroutineScope()
    // Missing or stale usage asks the host PCs for a fresh report, once per report seen, once the
    // relay is connected (a request before AUTH is dropped).
    LaunchedEffect(usage?.updatedAt) {
        // stale() != false is true when usage is null or stale. The effect waits for the first
        // CONNECTED status and then asks once; a new updatedAt restarts it.
        if (usage?.stale() != false) { app.relay.status.first { it == RelayStatus.CONNECTED }; app.relay.requestUsageRefresh() }
    }
    Column {
        if (Brand.kage) {
            val tiles = officeQuotaTiles(usage, now)
            // When folded, each tile reads as label, space and percent left, or a dash with no
            // figure, so a tile labelled A with 40 left reads "A 40%". The pieces are joined with
            // no separator.
            Row(verticalAlignment = Alignment.CenterVertically) { Text(
                (if (open.value) "▾ " else "▸ ") + zhEn("额度", "Usage limits") +
                    (if (open.value) "" else tiles.joinToString("") { it.label + " " + (it.quotaLeft?.let { r -> "$r%" } ?: "—") }),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 12.dp).clip(RoundedCornerShape(6.dp))
                    .clickable { open.value = !open.value; app.prefs.put("office_quota_folded", !open.value) }
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            )
            // A manual refresh, sent at once without waiting for a connection.
            Text("↻", Modifier.clip(RoundedCornerShape(6.dp)).clickable { scope.launch { app.relay.requestUsageRefresh() } }
                .padding(horizontal = 6.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.primary) }
        }
        // The bar's width is capped at 900 dp, like the lines below it.
        if (open.value) OfficeQuotaBar(usage, now, Modifier.widthIn(max = 900.dp))
        // Under the tiles: the estimate, the forecast and the cost of the relay's turn metrics.
        if (open.value) {
            // Collected only while the bar is open.
            val metrics by app.relay.metrics.collectAsState()
            val weekChangedAt by app.relay.weekChangedAt.collectAsState()
            // Usage lines come first, followed by cost lines, in one list.
            KageLines(officeUsageLines(usage, weekChangedAt, metrics.values, now, app::displayName) +
                officeCostLines(metrics.values, now, app::displayName), Modifier.widthIn(max = 900.dp).padding(top = 6.dp))
        }
    }
}
