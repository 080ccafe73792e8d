/*
 * Draws the office screen as a header that counts people by pose, an optional quota strip, and a
 * row below. The row holds the isometric map with the wall on top of it, a scrolling side column
 * of cards, and an optional chat column. OfficeMap places people through officeSpots, which keeps
 * one SleepRota per room across recompositions and runs again on every 250 ms tick. For each
 * person, the map draws an animated sprite frame, a portrait, a face or an avatar. A tap on
 * someone, on the map or in the list, goes through one shared open callback, which may set picking
 * and so bring up FramePicker. When OfficeFolds is given, the unseen, host and chat cards keep
 * their fold state in it; without it, those cards stay open.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.DistanceComparator
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeIso
import com.syvilix.buzzassistant.OfficePlan
import com.syvilix.buzzassistant.SleepRota
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The office: the team drawn as people in their rooms (sprite, face or avatar), the wall of the
 * latest messages, and beside it the asks waiting for the user, the unanswered messages, the team
 * by PC, the progress, the blackboard and the office chat.
 */
@Composable
fun OfficeView(
    people: List<Office.Person>,
    asks: List<Event>,
    onOpenEvent: (Event) -> Unit,
    onJoinChannel: (Event) -> Unit,
    onOpenUnread: (Event) -> Unit,
    onOpenJob: (Job) -> Unit,
    modifier: Modifier = Modifier,
    where: Map<String, String>,
    asksOpen: Boolean,
    onAsksOpen: ((Boolean) -> Unit)?,
    onAnswerAsk: (Event) -> Unit,
    art: OfficeArt,
    frames: Map<String, String>,
    onSendFrame: (String, String?) -> Unit,
    faces: Map<String, ImageBitmap>,
    memberBadges: (Office.Person, () -> Unit) -> Unit,
    onOpenMember: (Office.Person) -> Unit,
    progressBar: @Composable () -> Unit,
    avatar: @Composable (String, Int) -> Unit,
    blackboard: @Composable (Modifier) -> Unit,
    quota: (@Composable () -> Unit)?,
    fullScreenButton: @Composable () -> Unit,
    chat: (@Composable (Modifier) -> Unit)?,
    wall: List<Office.WallLine>,
    chatLabel: String,
    onOpenChat: () -> Unit,
    chatBadge: Int,
    folds: OfficeFolds?,
    unseen: List<Event>,
    onOpenUnseen: (Event) -> Unit,
    onHideAsk: ((Event) -> Unit)?,
) {
    // The person whose sprite frames are being picked, from the pick offered on their card.
    var picking by remember { mutableStateOf<Office.Person?>(null) }
    // First tells the caller about the tap. It then gives memberBadges a callback that, if
    // invoked, sets picking, and setting picking shows FramePicker for that person.
    val open = { p: Office.Person ->
        onOpenMember(p)
        memberBadges(p) { picking = p }
    }
    // A key not found in people falls back to its first eight characters, for example for an ask
    // from someone outside the team.
    val nameOf = { pk: String -> people.firstOrNull { it.pk == pk }?.name ?: pk.take(8) }
    Column(modifier) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(zhEn("🏢 办公室", "🏢 Office"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The working count comes from Office.working(people), while the waiting and resting
            // counts tally pose directly, so the first number follows whatever that function
            // selects.
            Text(
                "  " + Office.Pose.WORKING.label + " ${Office.working(people).size} · " +
                    Office.Pose.WAITING.label + " ${people.count { it.pose == Office.Pose.WAITING }} · " +
                    Office.Pose.RESTING.label + " ${people.count { it.pose == Office.Pose.RESTING }}",
                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.weight(1f))
            fullScreenButton()
        }
        // The quota strip takes space only when the caller passes one.
        quota?.invoke()
        // weight(1f) gives this row all the height left after the header and the quota strip.
        Row(Modifier.weight(1f).fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The map takes whatever width is left after the fixed 360 dp side column and the chat
            // column.
            Box(Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(14.dp))) {
                OfficeMap(people, art, frames, faces, avatar, open, Modifier.fillMaxSize())
                // The wall is drawn over the top-left corner of the map, and only when it has
                // lines.
                if (wall.isNotEmpty()) OfficeWall(wall, Modifier.align(Alignment.TopStart).padding(10.dp))
            }
            // The side column is fixed at 360 dp and scrolls as a whole, so cards of any length
            // stack without limit.
            Column(
                Modifier.width(360.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (asks.isNotEmpty()) {
                    // The caller controls whether the asks card is open; passing a null onAsksOpen
                    // makes the card unfoldable.
                    Fold(zhEn("❓ 等你回答（${asks.size}）", "❓ Waiting for your answer (${asks.size})"), asksOpen, onAsksOpen) {
                        for (e in asks) {
                            // Uses the text of the first question Choices finds in the content, or
                            // else the first line of the content.
                            val q = Choices.questions(e.content).firstOrNull()?.text ?: e.content.lineSequence().first()
                            Text(
                                nameOf(e.pubkey) + zhEn("：", ": ") + q,
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { onOpenEvent(e) }.padding(4.dp),
                                fontSize = 12.sp, maxLines = 3, overflow = TextOverflow.Ellipsis,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Pill(zhEn("回答", "Answer")) { onAnswerAsk(e) }
                                Pill(zhEn("去聊天", "Go to chat")) { onJoinChannel(e) }
                                // The Hide pill shows only when the caller can hide asks.
                                onHideAsk?.let { hide -> Pill(zhEn("隐藏", "Hide")) { hide(e) } }
                            }
                        }
                    }
                }
                if (unseen.isNotEmpty()) {
                    val key = OfficeFolds.UNSEEN
                    Fold(zhEn("📨 还没回的消息（${unseen.size}）", "📨 Not answered yet (${unseen.size})"),
                        folds?.open(key) ?: true, folds?.let { f -> { o: Boolean -> f.set(key, o) } }) {
                        for (e in unseen) {
                            Text(
                                nameOf(e.pubkey) + zhEn("：", ": ") + e.content.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).clickable { onOpenUnseen(e) }.padding(4.dp),
                                fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // The team by the PC each one runs on; without a host roster, one group.
                for ((host, members) in people.groupBy { where[it.pk] }) {
                    // The group of people with no host entry uses the key built from "", so its
                    // fold state is stored like any other host's.
                    val key = OfficeFolds.host(host ?: "")
                    Fold(host?.let { "🖥 $it" } ?: zhEn("👥 团队", "👥 Team"),
                        folds?.open(key) ?: true, folds?.let { f -> { o: Boolean -> f.set(key, o) } }) {
                        // Each row gets the full asks list, and MemberRow finds that person's own
                        // ask in it.
                        for (p in members) MemberRow(p, faces[p.pk], avatar, asks, open, onOpenUnread, onOpenJob)
                    }
                }
                progressBar()
                // The blackboard gets a fixed height because it sits inside a vertical scroll,
                // where the height is unbounded and a fill height would have nothing to fill.
                blackboard(Modifier.fillMaxWidth().height(320.dp))
            }
            // The chat column exists only when the caller provides chat content.
            if (chat != null) {
                val chatOpen = folds?.open(OfficeFolds.CHAT) ?: true
                // When open, the column is 380 dp wide; when folded, it shrinks to its header, up
                // to 220 dp.
                Column(Modifier.then(if (chatOpen) Modifier.width(380.dp) else Modifier.widthIn(max = 220.dp)).fillMaxHeight()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The fold arrow appears only when folds is given; without folds, the chat
                        // is always open.
                        if (folds != null) Pill(if (chatOpen) "▾" else "▸") { folds.set(OfficeFolds.CHAT, !chatOpen) }
                        // weight with fill = false lets a long label shrink and end in an
                        // ellipsis, so the badge beside it stays visible.
                        Text(
                            chatLabel, Modifier.weight(1f, fill = false).clip(RoundedCornerShape(6.dp)).clickable(onClick = onOpenChat)
                                .padding(6.dp),
                            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The unread badge shows only for a positive count.
                        if (chatBadge > 0) {
                            Text(
                                "$chatBadge", Modifier.clip(CircleShape).background(Color(0xFFE5484D)).padding(horizontal = 6.dp),
                                color = Color.White, fontSize = 11.sp,
                            )
                        }
                    }
                    // The chat content is composed only when open, and it takes the height under
                    // the header.
                    if (chatOpen) chat(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }
    // The picker is a dialog outside the layout. Closing it clears picking, which removes it from
    // the composition.
    picking?.let { p -> FramePicker(p, art, frames, onSendFrame) { picking = null } }
}

/** A titled card whose body folds away; without [onOpen] it cannot be folded. */
@Composable
private fun Fold(title: String, open: Boolean, onOpen: ((Boolean) -> Unit)?, body: @Composable () -> Unit) {
    // The card holds a title line and, when open, its body.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surfaceContainer).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The arrow prefix appears only on foldable cards, and only those titles react to taps.
        Text(
            (if (onOpen == null) "" else if (open) "▾ " else "▸ ") + title,
            Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.clickable { onOpen(!open) } else Modifier),
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
        // A folded body is not composed at all, so its content does no work while folded.
        if (open) body()
    }
}

/**
 * A small rounded, tinted label that runs onClick when tapped; it is used for the ask actions, the
 * fold arrow and the frame picker's act choices.
 */
@Composable
private fun Pill(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.secondaryContainer).clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}

/** One person in the team list: face, name, what they are doing, their asks and their job. */
@Composable
private fun MemberRow(
    p: Office.Person, face: ImageBitmap?, avatar: @Composable (String, Int) -> Unit, asks: List<Event>,
    onOpen: (Office.Person) -> Unit, onOpenUnread: (Event) -> Unit, onOpenJob: (Job) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Shows the loaded face if there is one, otherwise the avatar callback at 24 dp; both the
        // face and the name open the person's card.
        Box(Modifier.clickable { onOpen(p) }) {
            if (face != null) Image(face, null, Modifier.size(24.dp).clip(CircleShape)) else avatar(p.pk, 24)
        }
        Column(Modifier.weight(1f)) {
            Text(p.name + " · " + p.at.title(), Modifier.clickable { onOpen(p) }, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The activity line is tappable only when the person has a job; otherwise it is plain
            // text.
            Text(
                p.line,
                Modifier.then(p.job?.let { j -> Modifier.clickable { onOpenJob(j) } } ?: Modifier),
                fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The optional reason line is kept to one line under the activity.
            p.why?.let { Text(it, fontSize = 10.sp, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The newest ask from this person opens with a tap on the count.
        if (p.asks > 0) asks.firstOrNull { it.pubkey == p.pk }?.let { e -> Pill("❓${p.asks}") { onOpenUnread(e) } }
    }
}

/** The wall screen: the latest messages of the office chat. */
@Composable
private fun OfficeWall(wall: List<Office.WallLine>, modifier: Modifier) {
    // Width is capped at 320 dp over a 60% black backdrop, and each message is cut to one line, so
    // a long chat message never covers more of the map.
    Column(modifier.widthIn(max = 320.dp).clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.6f)).padding(8.dp)) {
        for (l in wall) {
            Text("${l.name}：${l.text}", color = Color.White, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Where each person stands on the plan: the working and waiting at their room's stands, the
 * resting on the lounge's spots, and those the room's [SleepRota] puts to bed lying on their beds
 * (a claim still waiting for its bed stands beside it). Past the last spot of a list people step
 * aside from the earlier ones; a room with no spots puts them at its middle.
 */
private fun officeSpots(plan: OfficePlan, people: List<Office.Person>, rotas: MutableMap<Office.Room, SleepRota>, nowMs: Long): Spots {
    // Both maps are keyed by pubkey. at holds each person's spot on a level, and lie marks those
    // put in bed.
    val at = HashMap<String, OfficePlan.Spot>()
    val lie = HashMap<String, Lie>()
    // People are grouped by the room the plan gives them, and each room is laid out on its own.
    for ((room, here) in people.groupBy { plan.roomOf(it) }) {
        val level = plan.level(room)
        // The middle of a room is computed from its rect [x, y, w, h]; for example, (100, 40, 60,
        // 20) gives (130, 50). A room with no rect uses plan.bigSpot.
        val middle = plan.rooms[room]?.let { OfficeIso.Pt(it[0] + it[2] / 2, it[1] + it[3] / 2) } ?: plan.bigSpot(room)
        // Only people who are resting and at the lounge count as resting here. Everyone else,
        // including people resting in another room, goes to the room's stands.
        val (resting, busy) = here.partition { it.pose == Office.Pose.RESTING && it.at == Office.Room.LOUNGE }
        val lounge = plan.loungeSpots(room)
        val beds = plan.sleepSpots(room)
        // The rota for a room is made on first use with that room's bed count and is kept in rotas
        // across calls. It is given the resting keys and the current time, and returns who lies in
        // which bed and who waits beside a bed.
        val turns = rotas.getOrPut(room) { SleepRota(beds.size) }.turns(resting.map { it.pk }, nowMs)
        for ((pk, bed) in turns.inBed) {
            lie[pk] = Lie.BED
            at[pk] = OfficePlan.Spot(beds[bed], level)
        }
        // A person waiting for a bed stands 14 units to the right of it on the same level.
        for ((pk, bed) in turns.bedside) at[pk] = OfficePlan.Spot(OfficeIso.Pt(beds[bed].x + 14f, beds[bed].y), level)
        // The person with index i takes spot i mod n and moves 14 units right for every full pass
        // over the list. With 3 spots, index 4 lands on spot 1, moved 14 to the right. With no
        // spots, person i stands at the middle, moved 14 times i to the right.
        fun place(list: List<Pair<Office.Person, Int>>, spots: List<OfficeIso.Pt>) {
            for ((p, i) in list) {
                val pt = if (spots.isEmpty()) OfficeIso.Pt(middle.x + 14f * i, middle.y)
                    else spots[i % spots.size].let { OfficeIso.Pt(it.x + 14f * (i / spots.size), it.y) }
                at[p.pk] = OfficePlan.Spot(pt, level)
            }
        }
        // Resting people already placed by the rota are skipped. The indexes are renumbered from
        // 0, so the lounge spots fill from the first one.
        place(resting.filter { it.pk !in at }.mapIndexed { i, p -> p to i }, lounge)
        place(busy.mapIndexed { i, p -> p to i }, plan.stands(room))
    }
    return Spots(at, lie)
}

/**
 * A person in bed always sleeps, whatever their pose. Otherwise the act follows the pose, and any
 * pose not listed, including resting away from a bed, becomes REST.
 */
private fun actOf(p: Office.Person, lie: Lie): Office.Act = when {
    lie == Lie.BED -> Office.Act.SLEEP
    p.pose == Office.Pose.WORKING -> Office.Act.WORK
    p.pose == Office.Pose.REVIEW -> Office.Act.REVIEW
    p.pose == Office.Pose.WAITING -> Office.Act.WAIT
    else -> Office.Act.REST
}

/** The office picture with the rooms marked on it and the people at their spots, front ones last. */
@Composable
private fun OfficeMap(
    people: List<Office.Person>,
    art: OfficeArt,
    frames: Map<String, String>,
    faces: Map<String, ImageBitmap>,
    avatar: @Composable (String, Int) -> Unit,
    onPick: (Office.Person) -> Unit,
    modifier: Modifier,
) {
    // The plan is read once per art value and then kept across recompositions.
    val plan = remember(art) { OfficePlan.current() }
    val picture = plan.picture
    // The picture's parts are decoded off the main thread; what is already cached shows at once.
    val parts by produceState(art.partsNow(picture), art, picture) {
        // The parts already cached show at once; this replaces them with the full load when it
        // finishes.
        value = withContext(Dispatchers.IO) { art.load(picture) }
    }
    // The picture is held while the map is shown. When the map leaves, or the art or picture
    // changes, it is unheld and then released.
    DisposableEffect(art, picture) {
        art.hold(picture)
        onDispose { art.unhold(picture); art.release(picture) }
    }
    // The tick counts up every 250 ms. It picks the animation frame and forces the spots to be
    // computed again.
    val tick by produceState(0) { while (true) { delay(250); value++ } }
    // One bed rota per room, fed with the room's resting people at each tick.
    val rotas = remember(plan) { HashMap<Office.Room, SleepRota>() }
    // Recomputing on every tick lets the bed rotas see time move on even when people do not
    // change.
    val spots = remember(people, plan, tick) { officeSpots(plan, people, rotas, System.currentTimeMillis()) }
    BoxWithConstraints(modifier.clipToBounds().background(Color(0xFF26282C))) {
        val d = LocalDensity.current
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // The picture is fit inside the box with its aspect kept and is centered. For example, a
        // 1000×600 box and an 800×400 view give a scale of min(1.25, 1.5) = 1.25, a picture of
        // 1000×500, an x offset of 0 and a y offset of 50.
        val s = minOf(w / picture.viewW, h / picture.viewH)
        val ox = (w - picture.viewW * s) / 2
        val oy = (h - picture.viewH * s) / 2
        fun screen(p: OfficeIso.Pt) = Offset(ox + p.x * s, oy + p.y * s)
        // A tap on the floor becomes a floor point on each person's own level, and the person standing
        // nearest it has their card opened.
        val tapSpots by rememberUpdatedState(spots)
        // pointerInput keeps its handler until the picture or the scale or offsets change, so the
        // handler reads people and spots through these states to see their latest values.
        val tapPeople by rememberUpdatedState(people)
        val floorTap = Modifier.pointerInput(picture, s, ox, oy) {
            detectTapGestures { o ->
                fun floor(level: Int) = picture.levels[level].floorAt((o.x - ox) / s, (o.y - oy) / s)
                // Each person's offset from the tap on their own floor, measured from the origin.
                val near = DistanceComparator(OfficeIso.Pt(0f, 0f))
                // People without a spot are skipped, and the one with the smallest floor-space
                // offset is picked. If no one is placed, a tap opens nothing.
                tapPeople.mapNotNull { p -> tapSpots.at[p.pk]?.let { p to floor(it.level).let { f -> OfficeIso.Pt(it.p.x - f.x, it.p.y - f.y) } } }
                    .sortedWith { a, b -> near.compare(a.second, b.second) }.firstOrNull()?.let { onPick(it.first) }
            }
        }
        // Levels are drawn in list order, and within a level the parts are drawn by band. A part
        // whose image is not loaded yet is skipped.
        Canvas(Modifier.fillMaxSize().then(floorTap)) {
            picture.levels.forEach { level ->
                for (part in level.parts.sortedBy { it.band }) {
                    val img = parts?.get(part.file) ?: continue
                    drawImage(
                        img, dstOffset = IntOffset((ox + part.x * s).toInt(), (oy + part.y * s).toInt()),
                        dstSize = IntSize((part.w * s).toInt(), (part.h * s).toInt()),
                    )
                }
            }
            // Each room rect is projected at height 0 onto its level as a four-cornered outline,
            // with a faint fill and a stronger stroke in the room's colour.
            for ((room, r) in plan.rooms) {
                val level = plan.level(room)
                val corners = listOf(r[0] to r[1], r[0] + r[2] to r[1], r[0] + r[2] to r[1] + r[3], r[0] to r[1] + r[3])
                    .map { (x, y) -> screen(plan.project(OfficeIso.Pt(x, y), 0f, level)) }
                val path = Path().apply {
                    moveTo(corners[0].x, corners[0].y)
                    corners.drop(1).forEach { lineTo(it.x, it.y) }
                    close()
                }
                drawPath(path, Color(room.color).copy(alpha = 0.18f))
                drawPath(path, Color(room.color).copy(alpha = 0.55f), style = Stroke(1.5f))
            }
        }
        for (room in plan.rooms.keys) {
            // The name pin gives a 3D point, so the label floats at that height above the room's
            // floor.
            val (x, y, z) = plan.namePin(room)
            val pin = screen(plan.project(OfficeIso.Pt(x, y), z, plan.level(room)))
            Text(
                room.title(), Modifier.offset { IntOffset(pin.x.toInt(), pin.y.toInt()) }
                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(4.dp)).padding(horizontal = 3.dp),
                color = Color.White, fontSize = 9.sp,
            )
        }
        // People are sorted by picture depth so the ones in front are composed last and drawn on
        // top; people without a spot are not drawn.
        val placed = people.mapNotNull { p -> spots.at[p.pk]?.let { p to it } }
            .sortedBy { (_, sp) -> picture.depth(sp.level, sp.p.x, sp.p.y) }
        for ((p, spot) in placed) {
            val feet = screen(plan.project(spot.p, 0f, spot.level))
            val lie = spots.lie[p.pk] ?: Lie.NONE
            val side = p.look?.let { Office.SIDES[it] }
            val sheet = art.person(p.look)
            // A sprite sheet gives an animated frame; otherwise the portrait, the face, or the avatar.
            val frame = if (side != null && sheet != null) {
                // The frame list is the one for the person's act, using the picks saved for their
                // look. The tick index wraps around the list, and a frame art cannot load leaves
                // frame null, so the drawing falls back.
                val list = Office.framesOf(side, actOf(p, lie), Office.picksFor(side, frames[p.look]))
                list.takeIf { it.isNotEmpty() }?.let { it[tick % it.size] }?.let { i -> art.frame(sheet, side, i)?.let { i to it } }
            } else null
            // The effect frames picked for the act (sparks, steam …) are laid over the body frame.
            val fx = if (frame != null) Office.effectsOf(side!!, actOf(p, lie), Office.picksFor(side, frames[p.look]))
                .takeIf { it.isNotEmpty() }?.let { art.frame(sheet!!, side, it[tick % it.size]) } else null
            // k is the sprite scale: the picture's person scale times the fit scale.
            val k = picture.person * s
            // Without a sprite frame a person is drawn about as tall as a sprite on the single floor.
            val (imgW, imgH) = frame?.let { (i, _) -> side!!.w(i) * k to side.h(i) * k } ?: (60f * s to 60f * s)
            // The box is at least 84 dp wide, so the bubble and name have room, and it is centered
            // on the feet.
            val boxW = maxOf(imgW, with(d) { 84.dp.toPx() })
            // The top of the box sits the image height plus 16 dp above the feet. Tapping anywhere
            // in the box opens the person's card.
            Column(
                Modifier.offset { IntOffset((feet.x - boxW / 2).toInt(), (feet.y - imgH - with(d) { 16.dp.toPx() }).toInt()) }
                    .width(with(d) { boxW.toDp() }).clickable { onPick(p) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A bubble shows only while a person is working or reviewing, or has asks. A
                // waiting person with asks shows the count; every other case shows Office.bubble.
                if (p.pose == Office.Pose.WORKING || p.pose == Office.Pose.REVIEW || p.asks > 0) {
                    Text(
                        if (p.asks > 0 && p.pose == Office.Pose.WAITING) "❓${p.asks}" else Office.bubble(p),
                        Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(horizontal = 4.dp),
                        color = Color.Black, fontSize = 9.sp, maxLines = 1,
                    )
                }
                val size = Modifier.size(with(d) { imgW.toDp() }, with(d) { imgH.toDp() })
                // The order of drawing is: the animated frame with its effect on top; the whole
                // sheet when a sheet exists but the look has no SIDES entry; the face as a circle
                // with a border in the room's colour; and last, the avatar at the image width in
                // dp.
                when {
                    frame != null -> Box {
                        // FilterQuality.None keeps the scaled pixel art sharp instead of blurred.
                        Image(frame.second, p.name, size, filterQuality = FilterQuality.None)
                        fx?.let { Image(it, null, size, filterQuality = FilterQuality.None) }
                    }
                    sheet != null && side == null -> Image(sheet, p.name, size)
                    faces[p.pk] != null -> Image(
                        faces.getValue(p.pk), p.name,
                        size.clip(CircleShape).border(2.dp, Color(p.at.color), CircleShape),
                    )
                    else -> Box(size, contentAlignment = Alignment.Center) { avatar(p.pk, with(d) { imgW.toDp().value.toInt() }) }
                }
                Text(
                    p.name, Modifier.background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(4.dp)).padding(horizontal = 3.dp),
                    color = Color.White, fontSize = 10.sp, maxLines = 1, textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Picks the sprite frames a look shows for each act; saving sends the picks for the look, reset
 * sends none so the look's defaults come back.
 */
@Composable
private fun FramePicker(p: Office.Person, art: OfficeArt, frames: Map<String, String>, onSendFrame: (String, String?) -> Unit, onClose: () -> Unit) {
    val look = p.look
    val side = look?.let { Office.SIDES[it] }
    val sheet = art.person(look)
    // Without a look, a SIDES entry and a loaded sheet, there is nothing to pick, so only a
    // message is shown.
    if (look == null || side == null || sheet == null) {
        AlertDialog(
            onDismissRequest = onClose,
            text = { Text(zhEn("${p.name} 没有可以挑的动作图", "${p.name} has no sprite frames to pick")) },
            confirmButton = { TextButton(onClick = onClose) { Text(zhEn("关闭", "Close")) } },
        )
        return
    }
    // The picks are parsed once per look, from the saved string or the defaults, and after that
    // they change only by taps in this dialog.
    var picks by remember(look) { mutableStateOf(Office.parseFrames(Office.picksFor(side, frames[look]))) }
    var act by remember { mutableStateOf(Office.Act.WORK) }
    // The act's body frames are its picked ones if there are any, and otherwise the default frames
    // for that act.
    val chosen = picks[act]?.body ?: Office.framesOf(side, act, null)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(zhEn("${p.name} 的动作", "${p.name}'s frames")) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    for (a in Office.Act.entries) Pill((if (a == act) "● " else "") + a.label) { act = a }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Every frame of the sheet is offered, and a frame art cannot load is left
                    // out.
                    for (i in 0 until side.count) {
                        val img = art.frame(sheet, side, i) ?: continue
                        // An effect frame is laid over the body, so picking one adds it to the act's effects.
                        val isFx = side.isFx(i)
                        val effects = picks[act]?.fx ?: emptyList()
                        // A frame is marked when it is in the effects list (for an effect frame)
                        // or in the body list (for a body frame).
                        val on = if (isFx) i in effects else i in chosen
                        Image(
                            img, side.label(i),
                            Modifier.size(48.dp).border(2.dp, if (!on) Color.Transparent else if (isFx) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary)
                                .clickable {
                                    // A tap adds or removes the frame from one list and keeps the
                                    // other. A new map is assigned so the state change redraws the
                                    // borders.
                                    picks = picks + (act to if (isFx) Office.Pick(chosen, if (on) effects - i else effects + i)
                                        else Office.Pick(if (on) chosen - i else chosen + i, effects))
                                },
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onSendFrame(look, Office.frameString(picks).takeIf { it.isNotEmpty() }?.let { Office.markFrames(look, it) })
                onClose()
            }) { Text(zhEn("保存", "Save")) }
        },
        dismissButton = {
            TextButton(onClick = { onSendFrame(look, null); onClose() }) { Text(zhEn("恢复默认", "Reset")) }
        },
    )
}
