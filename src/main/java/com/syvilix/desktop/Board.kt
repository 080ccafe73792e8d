package com.syvilix.desktop

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Handoffs
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.Progress
import com.syvilix.buzzassistant.TurnNotes
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.queuedNow
import com.syvilix.buzzassistant.workDescription
import com.syvilix.buzzassistant.workingNow
import com.syvilix.buzzassistant.workingOn
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.withTimeoutOrNull

/** The jobs board as one snapshot. */
data class Board(
    val busy: Set<String> = emptySet(),
    val queued: Set<String> = emptySet(),
    val doing: Map<String, Pair<String, String?>> = emptyMap(),
    val jobs: List<Job> = emptyList(),
    val badges: Map<String, Pair<Int, String>> = emptyMap(),
)

const val UNSEEN_EVERY_MS = 5000L

/**
 * The live board state: recomputed whenever any relay or app flow changes, and on a
 * periodic tick so time-based state (typing, running turns) ages out.
 */
fun boardOf(app: DesktopApp, scope: CoroutineScope): StateFlow<Board> {
    // Periodic tick that bridges the gaps between relay events.
    val tick = flow { while (true) { emit(Unit); delay(5_000L) } }
    val relay = app.relay
    // Every source only acts as a trigger; computeBoard rereads current values itself, so what
    // each flow emits is ignored.
    return merge(
        relay.messages, relay.dmMessages, relay.typing, relay.reactions,
        relay.deleted, relay.turns, relay.metrics, relay.notes, relay.live,
        relay.profiles, relay.members, relay.channelMembers, relay.zh,
        app.xp, app.girlfriend, app.aliases, relay.planUsage, app.seen, tick,
    ).conflate()
        .transform {
            // Pausing inside transform, after conflate, means events arriving during the pause
            // collapse into a single recompute.
            boardPause(app.seen)
            emit(computeBoard(app))
        }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(scope, SharingStarted.Eagerly, Board())
}

/**
 * Focused: a short 500 ms settle. Hidden: wait until the window is seen again, or at
 * most [UNSEEN_EVERY_MS].
 */
suspend fun boardPause(seen: StateFlow<Boolean>) {
    // When seen, the short settle lets a burst of relay changes land before one recompute;
    // conflate above drops the intermediate emissions.
    if (seen.value) delay(500)
    else withTimeoutOrNull(UNSEEN_EVERY_MS) { seen.first { it } }
}

/**
 * While the window isn't seen, pass this flow's value on at most every [every];
 * while it is seen, follow it directly.
 */
fun <T> StateFlow<T>.slowUnseen(
    seen: StateFlow<Boolean>, scope: CoroutineScope, every: Long = UNSEEN_EVERY_MS,
): StateFlow<T> = seen
    .flatMapLatest {
        // Seen again: switch back to the source itself, so updates pass through without delay;
        // flatMapLatest cancels the polling loop.
        if (it) this@slowUnseen
        else flow { while (true) { emit(this@slowUnseen.value); delay(every) } }
    }
    .stateIn(scope, SharingStarted.Eagerly, value)

internal fun computeBoard(app: DesktopApp): Board {
    val relay = app.relay
    val nowMs = System.currentTimeMillis()
    // Relay timestamps are compared in seconds; typing times are compared against nowMs in
    // milliseconds.
    val now = nowMs / 1000
    val messages = relay.messages.value
    val dms = relay.dmMessages.value
    val reactions = relay.reactions.value.values
    val deleted = relay.deleted.value
    val turns = relay.turns.value
    val clockCards = relay.notes.value
    val answers = TurnNotes.byEvent(clockCards)
    // Only ids from channel messages count as team events; DM ids are excluded from inTeam but
    // still resolved through byId.
    val teamIds = messages.mapTo(HashSet()) { it.id }
    val inTeam: (String) -> Boolean = { it in teamIds }
    val running = relay.live.value.pruned(now).turns.filter { it.endedAt == null }
    val background = relay.planUsage.value?.backgroundNow(now).orEmpty()
    // Someone other than Lucas typed within the last 12 seconds.
    val instantLit = relay.typing.value
        .filter { (p, at) -> nowMs - at < 12_000 && p != Config.LUCAS }
        .keys
    // A member counts as busy if they are typing, hold a reaction-based claim, have an unfinished
    // live turn, or run background work; duplicates collapse because this is a set union.
    val busy = instantLit + workingNow(reactions, deleted, now, turns, answers, inTeam) +
        running.map { it.agent } + background.keys
    // Given work not yet started; anyone already busy is left out.
    val queued = queuedNow(reactions, deleted, now, turns, answers, inTeam) - busy
    val onNow = TurnNotes.current(clockCards)
    val on = workingOn(reactions, deleted, now, turns, answers, inTeam)
    val allMessages = messages + dms.values.flatten()
    val byId = allMessages.associateBy { it.id }

    // For each busy member: a description of the work and the event it refers to.
    val doing = busy.associateWith { senderPk ->
        val fromTurn = on[senderPk]?.let { byId[it] }
            ?: running.firstOrNull { it.agent == senderPk }?.let { turn ->
                turn.ids?.firstNotNullOfOrNull { byId[it] }
            }
        // Description falls back in order: the referenced event's body, the current clock card
        // detail (translated when a translation exists), a background label, then a generic
        // placeholder.
        val base = fromTurn?.let { workDescription(app.present(it).body) }
            ?: onNow[senderPk]?.detail?.let { detail ->
                zhEn("\u5728\u505a\uff1a", "Working on: ") +
                    app.disguise(relay.zh.value[detail] ?: detail)
            }
            ?: background[senderPk]?.let { PlanUsage.Background.label(it) }
            ?: zhEn("\u6b63\u5728\u5904\u7406\u2026", "Working\u2026")
        // "assigned by {Name}" when the event's author is neither Lucas nor the member.
        val from = fromTurn?.pubkey
            ?.takeIf { it != Config.LUCAS && it != senderPk }
            ?.let {
                zhEn(
                    " \u00b7 ${app.displayName(it)}\u4ea4\u4ee3\u7684",
                    " \u00b7 assigned by ${app.displayName(it)}",
                )
            }.orEmpty()
        (base + from) to (fromTurn?.id ?: onNow[senderPk]?.event)
    }

    val agents = app.assistants()
    val names = agents.associateWith { pk ->
        Handoffs.forms(
            listOfNotNull(
                relay.profiles.value[pk]?.name,
                Config.KNOWN_NAMES[pk],
                Config.FORMER_NAMES[pk],
            )
        )
    }
    val jobs = WorkBoard.jobs(
        allMessages,
        setOf(Config.LUCAS),
        names,
        reactions,
        deleted,
        answers,
        now,
        turns,
        inTeam,
        live = relay.live.value.pruned(now),
        // The single DM partner of a conversation, other than Lucas and this device.
        dmAgent = { c ->
            relay.dms.value[c]
                ?.filter { it != Config.LUCAS && it != app.keys.pubkeyHex }
                ?.distinct()
                ?.singleOrNull()
        },
        ended = relay.metrics.value.values,
    )

    val xp = app.xp.value
    val byAuthor = allMessages.groupBy { it.pubkey }
    // With progress hidden, no badges are computed at all.
    val badges = if (!Progress.shown) emptyMap()
    else agents.associateWith { pk ->
        val mine = byAuthor[pk].orEmpty()
        val atWork = pk in busy
        // Messages within the last hour.
        val inWindow = mine.count { now - it.createdAt < 3600L }
        // Null when the member has never posted, letting mood treat silence as unknown.
        val silence = mine.maxOfOrNull { it.createdAt }?.let { now - it }
        val mood = Progress.mood(atWork, inWindow, silence)
        // Missing XP counts as zero; only the first part of the mood pair is kept.
        Progress.level(xp[pk] ?: 0) to mood.first
    }
    return Board(busy, queued, doing, jobs, badges)
}
