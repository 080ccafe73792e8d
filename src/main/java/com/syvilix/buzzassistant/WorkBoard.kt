package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * Who is doing what. A job is one ask and one agent; its state is read from the
 * agent's own reactions, the note it keeps on the ask, its reply or ack, and the
 * turns the bridge is running or has ended.
 * Pure: takes the cache and the clock, returns who is doing what.
 */
object WorkBoard {
    /** The agent's own reactions marking an ask seen / being worked on. */
    private const val SEEN = "👀"
    private const val WORKING = "💬"

    /** How long a working note on an ask counts as live. */
    private const val LIVE_SECS = 30 * 60L

    /** How long an ack keeps a job working, unless the ETA it promised has passed. */
    const val ACK_SECS = 3 * 3600L

    /** How long an ask with no activity sits on the board before it counts as stale. */
    private const val STALE_SECS = 6 * 3600L

    /** How long a seen mark counts as queued while the agent is busy on another ask. */
    private const val QUEUE_SECS = 15 * 60L

    fun jobs(
            messages: List<Event>,
            me: Set<String>,
            names: Map<String, List<String>>,
            reactions: Collection<Reaction>,
            deleted: Set<String>,
            notes: Map<String, Map<String, TurnNote>>,
            nowSec: Long,
            turns: Collection<Turn> = emptyList(),
            /** Whether a pubkey is on this client's own team. */
            inTeam: (String) -> Boolean = { false },
            /** How many days back a message may be and still be looked at as an ask. */
            days: Int = 3,
            live: LiveState = LiveState(),
            /** The agent a chat is a DM with, if any. */
            dmAgent: (String) -> String? = { chat -> Config.WORKSPACES.find { it.chat == chat }?.workspace?.agent },
            /** Turns that have ended, from the metrics. */
            ended: Collection<TurnMetric> = emptyList()
    ): List<Job> {
        // Only the last `days` days are scanned for asks: 3 days is 259200 seconds. `byId` and
        // `byChat` still cover every message, so older events can be resolved.
        val w = messages.filter { it.createdAt >= nowSec - days * 86400L }
        val actions = liveMarkers(reactions, deleted, nowSec, turns, notes, inTeam).groupBy { it.target }
        // What each agent is busy on right now.
        val busyOn = workingOn(reactions, deleted, nowSec, turns, notes, inTeam)
        val jobs = ArrayList<Job>()
        val byId = messages.associateBy { it.id }
        // Messages without an h tag are grouped under Config.CHANNEL, the same default used
        // elsewhere.
        val byChat = messages.groupBy { it.tag("h")?.getOrNull(1) ?: Config.CHANNEL }
        val byAuthor = messages.groupBy { it.pubkey }
        val hersOf = HashMap<String, Handoffs.Hers>()
        val memo = AskMemo.of(names)
        // The agents busy on something this instant: by their marks or a running turn.
        val busyNow = busyOn.keys + live.turns.filter { it.endedAt == null }.map { it.agent }
        // Metrics with no channel are dropped, since they cannot be matched to an ask's chat.
        val endedIn = ended.filter { it.channelId != null }.groupBy { it.agent to it.channelId }
        for (ev in w) {
            // A message starting with this prefix counts as yours even when another key wrote it.
            val youSpoke = ev.pubkey in me || ev.content.startsWith("📱 Robin 从")
            if (!youSpoke) continue
            val tagged = ev.tagValues("p").filter { it in names }
            val named = memo.named(ev)
            val asked = actions[ev.id].orEmpty()
            // An agent that put a working reaction on the message counts as asked, even if it was
            // never tagged or named.
            val asks = tagged + named + asked.filter { it.emoji == WORKING }.map { it.pubkey }
            // A message in an agent's DM chat asks that agent without naming it.
            val owned = ev.tag("h")?.getOrNull(1)?.let { dmAgent(it) }?.takeIf { it in names }
            jobsAdd(
                names, actions, notes, hersOf, dmAgent, byChat, busyOn, live, nowSec, messages, jobs,
                byAuthor, byId, endedIn, busyNow,
                me, ev, Config.LUCAS,
                asks + listOfNotNull(owned), AskMemo.isAsk(ev)
            )
        }
        // Handoffs between agents.
        for (h in Handoffs.find(w, names)) {
            jobsAdd(
                names, actions, notes, hersOf, dmAgent, byChat, busyOn, live, nowSec, messages, jobs,
                byAuthor, byId, endedIn, busyNow,
                me, h.ev, h.from, h.to
            )
        }
        // A running turn in a thread works on its agent's newest ask there that was put
        // before the turn started, unless a job in that thread already shows it working.
        for (t in live.turns) {
            if (t.endedAt != null) continue
            // Only threaded turns are matched here. A turn already shown working on a job in its
            // thread gets no second one.
            if (t.threadRoot == null || jobs.any { it.agent == t.agent && it.state == JobState.WORKING && inTurn(it.ev, t) }) continue
            val i = jobs.indices.filter {
                jobs[it].agent == t.agent && jobs[it].ask && inTurn(jobs[it].ev, t) &&
                    jobs[it].ev.createdAt <= t.startedAt + 5
            }.maxByOrNull { jobs[it].ev.createdAt }
            if (i != null) jobs[i] = jobs[i].copy(state = JobState.WORKING, since = t.startedAt)
        }
        // Any agent busy by marks or a running turn but left with no working job gets one built
        // below.
        for (a in (busyOn.keys + live.turns.filter { it.endedAt == null }.map { it.agent }).distinct()) {
            if (a !in names) continue
            if (jobs.any { it.agent == a && it.state == JobState.WORKING }) continue
            // A busy agent with no working job gets one on what it is busy on, replacing
            // any job it already had on that event.
            val turn = live.turns.firstOrNull { it.endedAt == null && it.agent == a }
            // The event named by the busy marks wins. Otherwise it falls back to the first of the
            // running turn's ids found in the cache. If neither is known, the agent is skipped.
            val src = (busyOn[a]?.let { byId[it] } ?: turn?.ids?.firstNotNullOfOrNull { byId[it] })
                ?: continue
            // Drop the agent's existing job on the same event first, so the event never shows
            // twice for it.
            jobs.removeAll { it.agent == a && it.ev.id == src.id }
            val f = if (src.pubkey in me) Config.LUCAS else src.pubkey
            jobs.add(
                    Job(
                            src,
                            a,
                            f,
                            JobState.WORKING,
                            notes[src.id]?.get(a),
                            turn?.startedAt ?: actions[src.id].orEmpty()
                                    .filter { it.pubkey == a }
                                    .maxOfOrNull { it.at } ?: src.createdAt,
                            ask = false
                    )
            )
        }
        // Every running turn of a known agent works on the first of its ids that is in the
        // cache, unless a job already shows it working on this turn.
        for (t in live.turns.filter { it.endedAt == null }) {
            if (t.agent !in names) continue
            // Skip when a working job already matches this turn by id, by runningFor, or by
            // thread.
            if (jobs.any { it.agent == t.agent && it.state == JobState.WORKING && onTurn(it.ev, t, live) }) continue
            val src = t.ids.firstNotNullOfOrNull { byId[it] } ?: continue
            val i = jobs.indexOfFirst { it.agent == t.agent && it.ev.id == src.id }
            // Reuse the agent's job on that event if there is one. Only otherwise is a new non-ask
            // job added.
            if (i >= 0) jobs[i] = jobs[i].copy(state = JobState.WORKING, since = t.startedAt)
            else {
                val f = if (src.pubkey in me) Config.LUCAS else src.pubkey
                jobs.add(Job(src, t.agent, f, JobState.WORKING, notes[src.id]?.get(t.agent), t.startedAt, ask = false))
            }
        }
        val out = jobs.groupBy { it.agent }.values.flatMap { own ->
            val waiting = own.filter { it.state == JobState.QUEUED && it.ask }.sortedBy { it.ev.createdAt }
            // Each agent's queued asks are numbered in the order they were put.
            val at = waiting.mapIndexed { i, j -> j.ev.id to i + 1 }.toMap()
            own.map { j -> at[j.ev.id]?.let { j.copy(queue = it) } ?: j }
        }
        // Unfinished jobs come first, because false sorts before true. Within each group the
        // newest ask comes first.
        return out.sortedWith(compareBy({ it.state.finished }, { -it.ev.createdAt }))
    }

    /**
     * Whether an ask sits in the chat and thread a live turn is working in. A turn with
     * no thread root only matches asks outside any thread.
     */
    internal fun inTurn(ev: Event, t: LiveTurn): Boolean {
        if ((ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL) != (t.chat ?: Config.CHANNEL)) return false
        val root = threadRoot(ev)
        // The ask itself may be the thread root, so an unthreaded ask's own id is compared with
        // the turn's root.
        return if (t.threadRoot == null) root == null else (root ?: ev.id) == t.threadRoot
    }

    /** Whether an ask is the one a live turn is working on. */
    internal fun onTurn(ev: Event, t: LiveTurn, live: LiveState): Boolean =
            ev.id in t.ids || live.runningFor(t.agent, ev) === t ||
                (t.threadRoot != null && inTurn(ev, t))

    /** Whether two events share one room and one thread. */
    internal fun sameChat(a: Event, b: Event): Boolean =
            a.tag("h")?.getOrNull(1) == b.tag("h")?.getOrNull(1) &&
                    (threadRoot(a) ?: "") == (threadRoot(b) ?: "")

    /** A working job for an agent on an event, counted from its latest reaction to it. */
    fun adHoc(ev: Event, agent: String, me: Set<String>, reactions: Collection<Reaction>, notes: Map<String, Map<String, TurnNote>>): Job {
        val since = reactions.filter { it.target == ev.id && it.pubkey == agent }
            .maxOfOrNull { it.at } ?: ev.createdAt
        val f = if (ev.pubkey in me) Config.LUCAS else ev.pubkey
        return Job(ev, agent, f, JobState.WORKING, notes[ev.id]?.get(agent), since, ask = false)
    }

    /**
     * Each agent with its asks and working jobs. An agent with no working job gets one
     * made from what it is busy on, if that event is known.
     */
    fun workingNow(
            who: List<String>,
            jobs: List<Job>,
            on: Map<String, String>,
            byId: Map<String, Event>,
            me: Set<String>,
            reactions: Collection<Reaction>,
            notes: Map<String, Map<String, TurnNote>>
    ): List<Pair<String, List<Job>>> = who.distinct().map { pk ->
        val hers = jobs.filter { it.agent == pk && (it.ask || it.state == JobState.WORKING) }
        // A job is built from the busy-on map only when the agent has no working job already.
        val job = if (hers.any { it.state == JobState.WORKING }) null
        else on[pk]?.let { byId[it] }?.let { adHoc(it, pk, me, reactions, notes) }
        pk to (listOfNotNull(job) + hers).sortedBy { it.since }
    }

    /** The latest working job of each agent, optionally only in one chat. */
    fun nowWorking(jobs: List<Job>, chat: String?): List<Job> {
        val newestPerAgent = jobs
            .filter {
                it.state == JobState.WORKING &&
                    (chat == null || (it.ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL) == chat)
            }
            .groupBy { it.agent }
            .values.map { it.maxBy { j -> j.since } }
        return newestPerAgent.sortedBy { it.since }
    }

    /** Asks that are waiting on you. */
    fun waiting(jobs: List<Job>): List<Job> =
            jobs.filter { it.ask && it.waitingYou }.sortedByDescending { it.since }

    /**
     * What still needs doing, in order: working, stuck, queued by place in the agent's
     * queue, then the rest, oldest ask first.
     */
    fun queue(jobs: List<Job>): List<Job> = jobs
            .filter { !it.state.finished && !it.stale && (it.ask || it.state == JobState.WORKING) }
            .sortedWith(
                    compareBy(
                            {
                                when (it.state) {
                                    JobState.WORKING -> 0
                                    JobState.STUCK -> 1
                                    JobState.QUEUED -> 2
                                    else -> 3
                                }
                            },
                            { if (it.state == JobState.QUEUED && it.queue > 0) it.queue else Int.MAX_VALUE },
                            { it.ev.createdAt }
                    )
            )

    /** Where a queued ask stands in its agent's queue. */
    fun queuedLine(queue: Int): String =
            if (queue > 0) zhEn(
                "排第 $queue 位，等手上的做完",
                "#$queue in their queue, after what they're doing now"
            )
            else zhEn("在排队，等手上的做完", "Queued, after what they're doing now")

    /** The queue counted by what is in it: in progress, stuck and queued, or idle. */
    fun queueSummary(jobs: List<Job>): String {
        val q = queue(jobs)
        return listOfNotNull(
                q.count { it.state == JobState.WORKING }.takeIf { it > 0 }
                        ?.let { zhEn("进行中 $it", "$it in progress") },
                q.count { it.state == JobState.STUCK }.takeIf { it > 0 }
                        ?.let { zhEn("卡住 $it", "$it stuck") },
                q.count { it.state == JobState.QUEUED || it.state == JobState.NONE }
                        .takeIf { it > 0 }
                        ?.let { zhEn("排队中 $it", "$it queued") }
        )
                .joinToString(" · ")
                .ifEmpty { zhEn("空闲，没有排队的工作", "Idle, nothing queued") }
    }

    /** The jobs counted by state. */
    fun summary(jobs: List<Job>): String = listOfNotNull(
            jobs.count { it.state == JobState.WORKING }.takeIf { it > 0 }
                    ?.let { zhEn("进行中 $it", "$it in progress") },
            jobs.count { it.state == JobState.STUCK }.takeIf { it > 0 }
                    ?.let { zhEn("卡住 $it", "$it stuck") },
            jobs.count { it.state == JobState.QUEUED }.takeIf { it > 0 }
                    ?.let { zhEn("排队 $it", "$it queued") },
            jobs.count { it.state == JobState.NONE }.takeIf { it > 0 }
                    ?.let { zhEn("还没动静 $it", "$it no activity yet") },
            jobs.count { it.state == JobState.ANSWERED }.takeIf { it > 0 }
                    ?.let { zhEn("已回复 $it", "$it replied") },
            jobs.count { it.state == JobState.DONE }.takeIf { it > 0 }
                    ?.let { zhEn("完成 $it", "$it done") }
    ).joinToString(" · ")

    /** How long ago, compact enough to sit next to a job. Under a minute reads as "just now". */
    fun elapsed(sec: Long, nowSec: Long): String {
        // Negative gaps, such as clock skew, clamp to zero and read as just now. For example, 125
        // minutes reads as "2 h 5 min".
        val m = ((nowSec - sec).coerceAtLeast(0) / 60).toInt()
        return when {
            m < 1 -> zhEn("刚刚", "just now")
            m < 60 -> zhEn("$m 分钟", "$m min")
            m < 1440 ->
                    zhEn(
                            "${m / 60} 小时",
                            "${m / 60} h"
                    ) + if (m % 60 > 0) zhEn(" ${m % 60} 分", " ${m % 60} min") else ""
            else -> zhEn("${m / 1440} 天", "${m / 1440} d")
        }
    }

    /** Whether a time is less than a minute ago. */
    fun justNow(sec: Long, nowSec: Long): Boolean = (nowSec - sec).coerceAtLeast(0) < 60

    /** The elapsed time with "ago" added, except for "just now". */
    fun ago(sec: Long, nowSec: Long): String {
        val e = elapsed(sec, nowSec)
        return if (justNow(sec, nowSec)) e else e + zhEn("前", " ago")
    }

    /** The first message the agent wrote in the ask's chat after the ask. */
    private fun wroteSince(byChat: Map<String, List<Event>>, a: String, ev: Event): Event? {
        val chat = ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL
        // Strictly after the ask, so a message in the same second does not count.
        return byChat[chat].orEmpty().firstOrNull { it.pubkey == a && it.createdAt > ev.createdAt }
    }

    /** When the agent's first turn in the ask's chat ended after the ask, if any. */
    private fun ranSince(
        endedIn: Map<Pair<String, String?>, List<TurnMetric>>, a: String, ev: Event
    ): Long? {
        val chat = ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL
        // The earliest turn end after the ask counts. Returns null when no ended turn matches.
        return endedIn[a to chat]?.filter { it.endSec > ev.createdAt }?.minOfOrNull { it.endSec }
    }

    private fun jobsAdd(
        names: Map<String, List<String>>,
        actions: Map<String, List<Reaction>>,
        notes: Map<String, Map<String, TurnNote>>,
        hersOf: HashMap<String, Handoffs.Hers>,
        dmAgent: (String) -> String?,
        byChat: Map<String, List<Event>>,
        busyOn: Map<String, String>,
        live: LiveState,
        nowSec: Long,
        messages: List<Event>,
        jobs: ArrayList<Job>,
        byAuthor: Map<String, List<Event>>,
        byId: Map<String, Event>,
        endedIn: Map<Pair<String, String?>, List<TurnMetric>>,
        busyNow: Set<String>,
        me: Set<String>,
        ev: Event,
        from: String,
        agents: Collection<String>,
        ask: Boolean = true
    ) {
        for (a in agents.distinct()) {
            // An agent never asks itself. Unknown pubkeys get no job.
            if (a == from || a !in names) continue
            val mine = actions[ev.id].orEmpty().filter { it.pubkey == a }
            val note = notes[ev.id]?.get(a)
            val chat = ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL
            // One Hers per agent, built once and reused across every ask in this call.
            val hers = hersOf.getOrPut(a) { Handoffs.Hers(byAuthor[a].orEmpty()) }
            val asked = Handoff(ev, from, listOf(a))
            // Failing a reply to the handoff, in the agent's own DM chat anything it wrote
            // since the ask that isn't an ack is its reply.
            val reply = hers.reply(asked, Handoffs.askerNames(from, names))
                ?: if (dmAgent(chat) == a)
                    // Unlike wroteSince, a message in the same second as the ask counts here.
                    byChat[chat].orEmpty().firstOrNull {
                        it.pubkey == a && it.createdAt >= ev.createdAt &&
                            !Handoffs.isAck(it.content)
                    }
                else null
            // An ack is only looked for when there is no reply.
            val ack =
                if (reply == null) hers.ack(asked, Handoffs.askerNames(from, names))
                else null
            val working = mine.firstOrNull { it.emoji == WORKING }
            // A seen mark only counts while the agent is busy on another ask, and not for long.
            val seenMark = mine.firstOrNull { it.emoji == SEEN }
                ?.takeIf { a in busyOn && busyOn[a] != ev.id && nowSec - it.at < QUEUE_SECS }
            // Seen while busy in the same chat and thread on something no newer than this ask:
            // the running turn has taken it up.
            val steered = seenMark != null && busyOn[a]?.let { byId[it] }.let { on ->
                on != null && sameChat(on, ev) && ev.createdAt >= on.createdAt
            }
            // doneFor is consulted only when no turn is running for this ask.
            val liveNow = live.runningFor(a, ev)
            val liveDone = if (liveNow == null) live.doneFor(a, ev) else null

            val state: JobState
            val since: Long
            // Order decides precedence. The agent's own working reaction beats a live turn, which
            // beats a fresh ack, which beats a reply. A reply outranks the agent's own note, so an
            // answered ask reads ANSWERED even while a working note is still live.
            when {
                working != null -> { state = JobState.WORKING; since = working.at }
                liveNow != null -> { state = JobState.WORKING; since = liveNow.startedAt }
                // A fresh ack keeps the job working, but not past the ETA it promised.
                ack != null && nowSec - ack.createdAt < ACK_SECS &&
                    Handoffs.ackEta(ack.content, ack.createdAt).let { it == null || nowSec < it } ->
                    { state = JobState.WORKING; since = ack.createdAt }
                reply != null -> { state = JobState.ANSWERED; since = reply.createdAt }
                note != null && note.working && nowSec - note.at < LIVE_SECS ->
                { state = JobState.WORKING; since = note.at }
                note != null && note.stuck -> { state = JobState.STUCK; since = note.at }
                note != null && !note.working -> { state = JobState.DONE; since = note.at }
                liveDone != null && liveDone.failed ->
                    { state = JobState.FAILED; since = liveDone.endedAt ?: liveDone.lastSeen }
                liveDone != null ->
                    { state = JobState.DONE; since = liveDone.endedAt ?: liveDone.lastSeen }
                // steered is only true when seenMark is set.
                steered -> { state = JobState.WORKING; since = seenMark!!.at }
                seenMark != null -> { state = JobState.QUEUED; since = seenMark.at }
                else -> {
                    // Done if the agent has since written in the ask's chat, or, for a handoff
                    // that tagged it while it is idle now, ended a turn there.
                    val wrote = wroteSince(byChat, a, ev)
                    // A finished turn counts only for a handoff from someone other than you, that
                    // tagged the agent, while the agent is idle now.
                    val ran = if (wrote == null) ranSince(endedIn, a, ev)?.takeIf {
                        from != Config.LUCAS && a in ev.tagValues("p") && a !in busyNow
                    } else null
                    when {
                        wrote != null -> { state = JobState.DONE; since = wrote.createdAt }
                        ran != null -> { state = JobState.DONE; since = ran }
                        else -> { state = JobState.NONE; since = ev.createdAt }
                    }
                }
            }
            // Your own ask the agent is stuck on and has answered or marked stuck waits on you
            // until you write again in its thread, tag the agent, or @-name it.
            val root = threadRoot(ev) ?: ev.id
            // Only your own asks can wait on you, and only while the note says stuck.
            val waiting = from == Config.LUCAS && note?.stuck == true &&
                (state == JobState.ANSWERED || state == JobState.STUCK) &&
                messages.none {
                    it.pubkey in me && it.createdAt > since &&
                        (root == (threadRoot(it) ?: it.id) || a in it.tagValues("p") ||
                            names[a].orEmpty().any { n -> n.length >= 2 && atNamed(it.content, n) })
                }
            // An ask with no activity for more than 6 hours is stale. Callers like queue leave it
            // out.
            val stale = state == JobState.NONE && nowSec - ev.createdAt > STALE_SECS
            jobs.add(Job(ev, a, from, state, note, since, ask = ask, waitingYou = waiting, stale = stale))
        }
    }
}
