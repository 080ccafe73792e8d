package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import java.text.Collator
import java.util.Locale

/**
 * The office view: agents drawn as people in rooms, with their pose, room and
 * status line derived from the task board, jobs, live turns and plan usage.
 */
object Office {

    /**
     * Pairs of (name substring, look) that lookOf matches against a real name; the active building
     * pack's team list replaces the built-in one when present.
     */
    private val LOOKS: List<Pair<String, String>>
        get() = OfficeBuildingPack.team()?.looks ?: OurTeam.LOOKS

    val ONE_PIECE_LOOKS: Set<String>
        get() = OfficeBuildingPack.team()?.onePieceLooks ?: OurTeam.ONE_PIECE_LOOKS

    /**
     * A look is allowed only if it has a Side; looks in ONE_PIECE_LOOKS are allowed only when ours
     * is true.
     */
    fun allowed(look: String, ours: Boolean = Company.current.office): Boolean =
        SIDES.containsKey(look) && (ours || look !in ONE_PIECE_LOOKS)

    /**
     * Imported looks are left out even when allowed.
     */
    fun offered(ours: Boolean = Company.current.office): List<String> =
        SIDES.keys.filter { allowed(it, ours) && !KageSprites.imported(it) }

    val BIG: Set<String>
        get() = OfficeBuildingPack.team()?.bigLooks ?: OurTeam.BIG_LOOKS

    val WALKS: Set<String> = emptySet()

    /**
     * Rebuilt on every access from the pack's sides, or OFFICE_PACKS when no pack team is set,
     * then passed through KageSprites.withSides.
     */
    val SIDES: Map<String, Side>
        get() = KageSprites.withSides(OfficeBuildingPack.team()?.sides ?: OFFICE_PACKS)

    /** Prefix of a stored frame pick string. */
    private const val PICKS_V = "v2|"

    /** Marker part saying a pick string was made for a sheet layout. */
    private const val SHEET_MARK = "sheet5"

    /**
     * One group per Row in declaration order with that row's label and count: 4, 6, 6, 8 and 8
     * frames.
     */
    val SHEET_GROUPS: List<Group>
        get() = Row.entries.map { Group(it.label, it.count) }

    /**
     * Either the side is flagged as a sheet, or its non-effect groups carry the Row labels in Row
     * order and match their counts. WORK and REVIEW rows need only one frame or more. Example:
     * groups 睡4, 跑6, 走6, 工作3, 送审12 qualify, but 睡3 at the start does not.
     */
    fun isSheet(side: Side): Boolean = side.sheet || side.groups.filter { !it.fx }.let { g ->
        g.map { it.name } == SHEET_GROUPS.map { it.name } &&
            g.zip(Row.entries).all { (gr, row) ->
                if (row.act == Act.WORK || row.act == Act.REVIEW) gr.count > 0 else gr.count == row.count
            }
    }

    /**
     * The frame indices of one row, taken from the group at the row's ordinal. Example: counts 4,
     * 6, 6, 8, 8 give WORK (ordinal 3) the frames 16 to 23. Non-sheet sides get an empty list.
     */
    fun rowOf(side: Side, row: Row): List<Int> =
        if (!isSheet(side)) emptyList()
        else (side.starts[row.ordinal] until side.starts[row.ordinal] + side.groups[row.ordinal].count).toList()

    /**
     * Reads "v2|key=body+fx;key=…". Example: "v2|work=1,2,3+9;rest=4" gives WORK body [1,2,3] with
     * fx [9], and REST body [4]. A null string or a missing prefix gives an empty map. Parts
     * without '=', unknown keys (such as layout marks) and picks with no numbers are dropped. A
     * repeated key keeps its last value.
     */
    fun parseFrames(s: String?): Map<Act, Pick> {
        val t = s ?: ""
        if (!t.startsWith(PICKS_V)) return emptyMap()
        return t.removePrefix(PICKS_V).split(';').mapNotNull { part ->
            val (k, v) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
            val act = Act.entries.firstOrNull { it.key == k.trim() } ?: return@mapNotNull null
            // Appending "" guarantees a second element, so a part with no '+' gets an empty effect
            // list.
            val (b, f) = (v.split('+', limit = 2) + "").let { it[0] to it[1] }
            val pick = Pick(nums(b), nums(f))
            if (pick.body.isEmpty() && pick.fx.isEmpty()) null else act to pick
        }.toMap()
    }

    /**
     * Tokens that are not integers are skipped, so "1, x,3" gives [1, 3].
     */
    private fun nums(s: String): List<Int> = s.split(',').mapNotNull { it.trim().toIntOrNull() }

    /**
     * Per look: a marker string and a table from old frame index to new index.
     */
    private val RENUMBERED: Map<String, Pair<String, IntArray>>
        get() = OfficeBuildingPack.team()?.renumberedLooks ?: OurTeam.RENUMBERED_LOOKS

    fun upgradeFrames(m: Map<String, String>): Map<String, String> =
        m.mapValues { (look, s) -> upgradeFrame(look, s) }

    /**
     * Rewrites every index in a stored pick through the look's table, once. The marker part
     * records that this was done. Example: table [5,6,7] turns "v2|work=0,2,9" into
     * "v2|<mark>;work=5,7", and 9 is dropped as out of range. Strings for looks without a table,
     * or without the prefix, come back unchanged.
     */
    fun upgradeFrame(look: String, s: String): String {
        val (mark, map) = RENUMBERED[look] ?: return s
        if (!s.startsWith(PICKS_V)) return s
        val parts = s.removePrefix(PICKS_V).split(';')
        if (mark in parts) return s
        // Remaps each frame index through the renumbering table, dropping ones outside it.
        fun move(list: String) = nums(list).mapNotNull { map.getOrNull(it) }.joinToString(",")
        val moved = parts.map { part ->
            val (k, v) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@map part
            val (b, f) = (v.split('+', limit = 2) + "").let { it[0] to it[1] }
            // The '+' separator is written back only if the original value had one.
            k + "=" + move(b) + (if ('+' in v) "+" + move(f) else "")
        }
        return PICKS_V + (listOf(mark) + moved).joinToString(";")
    }

    /**
     * Prepends any missing marks: the renumber marker, plus the sheet marker if the look's side is
     * a sheet. A fresh pick then carries its layout, so upgradeFrame leaves it alone and picksFor
     * accepts it.
     */
    fun markFrames(look: String, s: String): String {
        if (!s.startsWith(PICKS_V)) return s
        val parts = s.removePrefix(PICKS_V).split(';')
        val marks = listOfNotNull(
            RENUMBERED[look]?.first,
            SHEET_MARK.takeIf { SIDES[look]?.let { isSheet(it) } == true },
        ).filter { it !in parts }
        return if (marks.isEmpty()) s else PICKS_V + (marks + parts).joinToString(";")
    }

    /**
     * On a sheet side, a stored pick that lacks the sheet marker is discarded (null), so framesOf
     * falls back to row frames. On other sides the pick is returned as given.
     */
    fun picksFor(side: Side, picked: String?): String? {
        if (picked != null && isSheet(side) && SHEET_MARK !in picked.removePrefix(PICKS_V).split(';')) return null
        return picked
    }

    /**
     * Inverse of parseFrames, without any marks. Acts are written in enum order and empty picks
     * are omitted. Example: {WORK: Pick([1,2],[9])} gives "v2|work=1,2+9". An empty map gives "",
     * which parseFrames reads back as empty.
     */
    fun frameString(m: Map<Act, Pick>): String {
        val acts = Act.entries.filter { m[it]?.let { p -> p.body.isNotEmpty() || p.fx.isNotEmpty() } == true }
        if (acts.isEmpty()) return ""
        return PICKS_V + acts.joinToString(";") { a ->
            val p = m.getValue(a)
            a.key + "=" + p.body.joinToString(",") + (if (p.fx.isEmpty()) "" else "+" + p.fx.joinToString(","))
        }
    }

    /** Parsed default frames, cached against the source map they came from. */
    @Volatile
    private var ownDefaults: Pair<Map<String, String>, Map<String, Map<Act, Pick>>>? = null

    /**
     * Reparses only when the source map is a different object (identity check). The source and its
     * parse are stored together in one assignment.
     */
    private val OWN_DEFAULTS: Map<String, Map<Act, Pick>>
        get() {
            val from = OfficeBuildingPack.team()?.ownDefaultFrames ?: OurTeam.OWN_DEFAULT_FRAMES
            ownDefaults?.takeIf { it.first === from }?.let { return it.second }
            return from.mapValues { parseFrames(it.value) }.also { ownDefaults = from to it }
        }

    /**
     * Fallback order. First the stored pick's body, limited to valid indices. Next, on non-sheet
     * sides, the built-in default of the look whose Side is this same instance. Next the sheet row
     * for the act, then SLEEP resolved as REST, then WALK as side.walk. Last comes a ping-pong
     * idle loop: [0,1,2,3] becomes [0,1,2,3,2,1], so the ends are not repeated.
     */
    fun framesOf(side: Side, act: Act, picked: String?): List<Int> {
        parseFrames(picked)[act]?.body?.filter { it in 0 until side.count }?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        if (!isSheet(side)) {
            OWN_DEFAULTS.entries.firstOrNull { SIDES[it.key] === side }?.value?.get(act)?.body
                ?.filter { it in 0 until side.count }?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        Row.entries.firstOrNull { it.act == act }?.let { rowOf(side, it) }?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        // REST never recurses, so this ends after one extra call.
        if (act == Act.SLEEP) return framesOf(side, Act.REST, picked)
        if (act == Act.WALK) return side.walk
        return side.idle + side.idle.drop(1).dropLast(1).reversed()
    }

    /**
     * Effects come only from the stored pick; there are no default effect frames.
     */
    fun effectsOf(side: Side, act: Act, picked: String?): List<Int> =
        parseFrames(picked)[act]?.fx?.filter { it in 0 until side.count } ?: emptyList()

    /**
     * Resource names with a "p_" prefix, taken from mapped looks and side keys, without
     * duplicates.
     */
    val ART: List<String>
        get() = (LOOKS.map { it.second } + SIDES.keys).map { "p_$it" }.distinct()

    val CREDITS: List<Credit>
        get() = OfficeBuildingPack.team()?.credits ?: OurTeam.CREDITS

    val PROP_CREDITS: List<Credit>
        get() = OfficeBuildingPack.team()?.propCredits ?: OurTeam.PROP_CREDITS

    /**
     * Credit text up to the full-width '（'; "Name（note）" gives "Name". Looks with no credit show
     * their own name.
     */
    fun characterOf(look: String): String =
        CREDITS.firstOrNull { it.file == look }?.shows?.substringBefore('（') ?: look

    /**
     * Sorted by character name using Chinese-locale collation.
     */
    fun pickOrder(ours: Boolean = Company.current.office): List<String> =
        Collator.getInstance(Locale.CHINA).let { c -> offered(ours).sortedWith(compareBy(c) { characterOf(it) }) }

    /**
     * When not ours, the label is the look's 1-based position in pickOrder(false), so numbers
     * shift if the offered list changes. A look that is not offered gets the bare label.
     */
    fun lookLabel(look: String, ours: Boolean = Company.current.office): String {
        if (ours) return characterOf(look)
        val n = pickOrder(false).indexOf(look) + 1
        return if (n > 0) zhEn("角色 $n", "Character $n") else zhEn("角色", "Character")
    }

    /**
     * The exact-name table wins outright and is not filtered by ours. Otherwise the longest key
     * found in the name (ignoring case) is used. Example: with keys "an" and "anna", the name
     * "Anna Lee" matches "anna".
     */
    fun lookOf(realName: String, ours: Boolean = Company.current.office): String? {
        val n = realName.trim()
        (OfficeBuildingPack.team()?.exactLooks ?: OurTeam.EXACT_LOOKS)[n]?.let { return it }
        return LOOKS.filter { (k, v) -> n.contains(k, ignoreCase = true) && (ours || v !in ONE_PIECE_LOOKS) }
            .maxByOrNull { it.first.length }?.second
    }

    /**
     * Exact boss names go to the configured room name through Room.valueOf, which throws for a
     * name that is not a constant. Other names take the room whose key is the longest
     * case-insensitive substring. On equal length the earlier room in enum order wins. No match
     * gives UNASSIGNED.
     */
    fun homeOf(realName: String): Room {
        val n = realName.trim()
        val team = OfficeBuildingPack.team()
        if (n in (team?.exactBoss ?: OurTeam.EXACT_BOSS)) return Room.valueOf(team?.exactBossRoom ?: "BOSS")
        return Room.entries.flatMap { r -> r.keys.map { it to r } }
            .filter { n.contains(it.first, ignoreCase = true) }
            .maxByOrNull { it.first.length }?.second ?: Room.UNASSIGNED
    }

    /**
     * Stopped when five-hour usage reaches 85% or weekly usage reaches 95%. A missing plan or
     * window counts as 0.
     */
    fun stopped(plan: PlanUsage?): Boolean =
        (plan?.fiveHour?.pct ?: 0) >= 85 || (plan?.week?.pct ?: 0) >= 95

    private val REVIEW = Regex("One ?Piece|送审|OP ?审核|op_send", RegexOption.IGNORE_CASE)

    const val LOUNGE_SEATS = 30

    /**
     * For each distinct agent, build works out three things. It picks which account's quota
     * applies. It gathers board rows under the current name and any former name. It finds an open
     * live turn, a running job, and a background entry that passes live(nowSec, 900L). Any of the
     * three means running. Pose priority is: review text while running, then running, then out of
     * quota, then open questions, then rest. The result is sorted by Pose ordinal, then home Room
     * ordinal.
     */
    fun build(
        agents: List<String>,
        realName: (String) -> String,
        shownName: (String) -> String,
        board: TaskBoard?,
        jobs: List<Job>,
        live: LiveState,
        plan: PlanUsage?,
        nowSec: Long = System.currentTimeMillis() / 1000,
        kagePlan: PlanUsage? = null,
        looks: Map<String, String> = emptyMap(),
    ): List<Person> {
        val oriHalted = stopped(plan)
        val kageHalted = stopped(kagePlan)
        return agents.distinct().map { pk ->
            val halted = if (Pcs.onSecondAccount(pk, kagePlan?.users)) kageHalted else oriHalted
            val real = realName(pk)
            val names = listOfNotNull(real, Config.FORMER_NAMES[pk]).distinct()
            // Names are tried in order, so the current name's room wins over a former name's.
            val home = names.map { homeOf(it) }.firstOrNull { it != Room.UNASSIGNED } ?: Room.UNASSIGNED
            val rows = names.flatMap { board?.of(it) ?: emptyList() }.distinct().sortedBy { it.state }
            val hers = jobs.filter { it.agent == pk }
            val mine = hers.filter { it.ask }
            val turn = turnOf(live, pk)
            val job = runningJob(jobs, pk, live)
            val bg = plan?.background?.firstOrNull { it.agent == pk && it.live(nowSec, 900L) }
            val running = turn != null || job != null || bg != null
            val workingRow = rows.firstOrNull { it.state == TaskBoard.State.WORKING }
            val waitRow = rows.firstOrNull {
                it.state == TaskBoard.State.WAITING_YOU || it.state == TaskBoard.State.WAITING_OTHER ||
                    it.state == TaskBoard.State.STUCK
            }
            val asks = mine.filter { it.waitingYou }
            // Topic priority: the running job's first line, then the turn's topic, then the
            // working row, which is used only when there is no turn and no background entry.
            val doing = job?.let { brief(it.ev.content) }
                ?: turn?.let { turnTopic(it, jobs) }
                ?: workingRow?.what?.takeIf { turn == null && bg == null }
            // Joined text scanned by REVIEW. The working row joins only when there is neither a
            // job nor a turn.
            val what = listOfNotNull(
                job?.ev?.content,
                turn?.step,
                turn?.said,
                workingRow?.what?.takeIf { job == null && turn == null },
                bg?.what,
            ).joinToString("\n")
            val pose = when {
                // Agents whose home is ONE_PIECE never get REVIEW and show WORKING at home
                // instead.
                running && home != Room.ONE_PIECE && REVIEW.containsMatchIn(what) -> Pose.REVIEW
                running -> Pose.WORKING
                halted -> Pose.RESTING
                asks.isNotEmpty() -> Pose.WAITING
                else -> Pose.RESTING
            }
            val at = when (pose) {
                Pose.REVIEW -> Room.ONE_PIECE
                // Resting agents with a real home other than ONE_PIECE move to LOUNGE. ONE_PIECE
                // and UNASSIGNED agents stay put.
                Pose.RESTING -> if (home != Room.ONE_PIECE && home != Room.UNASSIGNED) Room.LOUNGE else home
                else -> home
            }
            val line = when (pose) {
                Pose.REVIEW -> zhEn("工作中：送审", "Working: in review") + (doing?.let { " $it" } ?: "")
                // Quota stop outranks waiting rows, stuck jobs and paused rows, in that order.
                Pose.RESTING -> when {
                    halted -> zhEn("额度停", "Out of quota")
                    waitRow != null -> waitRow.state.label + zhEn("：", ": ") + waitRow.what
                    mine.any { it.state == JobState.STUCK } -> zhEn("卡住了", "Stuck")
                    rows.any { it.state == TaskBoard.State.PAUSED } ->
                        zhEn("暂停：", "Paused: ") + rows.first { it.state == TaskBoard.State.PAUSED }.what
                    else -> zhEn("闲着", "Idle")
                }
                Pose.WORKING -> zhEn("工作中", "Working") +
                    ((doing ?: bg?.let { bgTopic(it.shown, names) })?.let { zhEn("：", ": ") + it } ?: "")
                // asks is non-empty here, because WAITING is chosen only then.
                Pose.WAITING -> TaskBoard.State.WAITING_YOU.label + zhEn("：", ": ") + brief(asks.first().ev.content)
            }
            val why = if (!running) null else whyWorking(turn, job, bg)
            Person(
                pk, shownName(pk), home, pose, at, line, TaskBoard.shown(rows, running), job,
                KageOffice.lookIn(looks, pk, real) ?: lookOf(real), asks.size, why,
            )
        }.sortedWith(compareBy({ it.pose.ordinal }, { it.home.ordinal }))
    }

    /**
     * A LinkedHashSet keeps the order of people.
     */
    fun working(people: List<Person>): Set<String> =
        people.filter { it.pose == Pose.WORKING || it.pose == Pose.REVIEW }.mapTo(LinkedHashSet()) { it.pk }

    /**
     * A signal counts only for keys absent from people; a listed person's own pose decides.
     * Example: signals {a, z}, a resting, b working gives {b, z}.
     */
    fun busyOf(signals: Set<String>, people: List<Person>): Set<String> =
        working(people) + (signals - people.mapTo(HashSet()) { it.pk })

    /**
     * Each busy key uses its given entry, or else the person's status line paired with null. Keys
     * found in neither are dropped.
     */
    fun <T> doingOf(
        doing: Map<String, Pair<String, T>>,
        busy: Set<String>,
        people: List<Person>,
    ): Map<String, Pair<String, T?>> {
        val byPk = people.associateBy { it.pk }
        return busy.mapNotNull { pk ->
            (doing[pk] ?: byPk[pk]?.let { it.line to null })?.let { pk to it }
        }.toMap()
    }

    /**
     * Order: the tapped ask job, then the running job (which need not be an ask), then the first
     * WORKING ask, then the first unfinished ask.
     */
    fun cardJob(jobs: List<Job>, pk: String, tapped: String?, live: LiveState? = null): Job? {
        val mine = jobs.filter { it.agent == pk && it.ask }
        tapped?.let { id -> mine.firstOrNull { it.ev.id == id } }?.let { return it }
        live?.let { runningJob(jobs, pk, it) }?.let { return it }
        return mine.firstOrNull { it.state == JobState.WORKING } ?: mine.firstOrNull { !it.state.finished }
    }

    /**
     * Among this agent's open turns, the one seen most recently.
     */
    fun turnOf(live: LiveState, pk: String): LiveTurn? =
        live.turns.filter { it.agent == pk && it.endedAt == null }.maxByOrNull { it.lastSeen }

    /**
     * With an open turn, only a WORKING job tied to that turn counts. An unrelated WORKING ask
     * then yields null. Without a turn, the first WORKING ask counts.
     */
    fun runningJob(jobs: List<Job>, pk: String, live: LiveState): Job? {
        val hers = jobs.filter { it.agent == pk }
        val turn = turnOf(live, pk)
        if (turn != null) {
            return hers.firstOrNull { it.state == JobState.WORKING && WorkBoard.onTurn(it.ev, turn, live) }
        }
        return hers.firstOrNull { it.ask && it.state == JobState.WORKING }
    }

    /**
     * Strips a leading "#12:" with half- or full-width '#' and colon.
     */
    private val LEAD_NUM = Regex("^[#＃]\\d+[\\s：:]*")
    /**
     * Captures one to five digits that are not followed by another digit, so "#123456" gives no
     * match.
     */
    private val NUM = Regex("[#＃](\\d{1,5})(?!\\d)")

    /**
     * One line per open turn, oldest first. The job is an unfinished one on the turn, or else one
     * whose id the turn lists. The only WORKING row stands in only when the job text has no number
     * and exactly one turn is open. If stripping the number blanks the topic, the row text is
     * used.
     */
    fun nowLines(pk: String, live: LiveState, jobs: List<Job>, rows: List<TaskBoard.Row>, nowSec: Long): List<String> {
        val turns = live.turns.filter { it.agent == pk && it.endedAt == null }.sortedBy { it.startedAt }
        val working = rows.filter { it.state == TaskBoard.State.WORKING }
        return turns.map { t ->
            val job = jobs.firstOrNull { it.agent == pk && WorkBoard.onTurn(it.ev, t, live) && !it.state.finished }
                ?: jobs.firstOrNull { it.ev.id in t.ids }
            val text = job?.ev?.content ?: ""
            val num = NUM.find(text)?.groupValues?.get(1)
            val row = num?.let { n -> rows.firstOrNull { it.num == n } }
                ?: working.singleOrNull()?.takeIf { num == null && turns.size == 1 }
            val topic = (job?.let { topicIn(it.ev.content) ?: brief(it.ev.content) }
                ?: turnTopic(t, jobs)
                ?: row?.what)
                ?.let { LEAD_NUM.replace(it, "").trim().ifBlank { null } }
                ?: row?.what
            nowLine(num ?: row?.num, topic, t, nowSec)
        }
    }

    /**
     * Example: num "12", topic "Fix login", a plan of 5 with 2 completed and one in progress, and
     * step 3 "run tests" give "Doing #12 Fix login · 📋 2/5 · step 3: run tests · for …". The plan
     * count appears only while some item is in_progress.
     */
    internal fun nowLine(num: String?, topic: String?, t: LiveTurn, nowSec: Long): String {
        val what = listOfNotNull(num?.let { "#$it" }, topic?.trim()?.ifBlank { null }).joinToString(" ")
            .ifBlank { zhEn("处理事情", "something") }
        val plan = t.plan.takeIf { it.isNotEmpty() }?.let { p ->
            p.firstOrNull { it.second == "in_progress" }
                ?.let { "📋 ${p.count { it.second == "completed" }}/${p.size}" }
        }
        val step = when {
            t.step != null && t.steps > 0 -> zhEn("第 ${t.steps} 步：${t.step}", "step ${t.steps}: ${t.step}")
            t.step != null -> t.step
            t.said != null -> zhEn("在写回复", "writing a reply")
            else -> zhEn("刚开始", "just started")
        }
        return zhEn("正在 ", "Doing ") + what + " · " + listOfNotNull(plan, step).joinToString(" · ") +
            zhEn(" · 做了 ", " · for ") +
            (if (nowSec - t.startedAt < 60L) zhEn("不到 1 分钟", "under a minute") else WorkBoard.elapsed(t.startedAt, nowSec))
    }

    /**
     * The second value of the event's "h" tag, else Config.CHANNEL.
     */
    fun chatOf(job: Job): String = job.ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL

    /**
     * A picked channel is kept only if it is main or a known key.
     */
    fun chatChannel(picked: String?, channels: Map<String, String>, main: String): String =
        picked?.takeIf { it == main || channels.containsKey(it) } ?: main

    /**
     * Uses the same turn, then job, then background priority as build; with none of them there is
     * no reason.
     */
    internal fun whyWorking(turn: LiveTurn?, job: Job?, bg: PlanUsage.Background?): String? {
        fun t(sec: Long) = PlanUsage.klTime(sec)
        val because = when {
            turn != null -> zhEn(
                "正在跑对话（${t(turn.startedAt)} 开始）",
                "a turn is running (since ${t(turn.startedAt)})",
            )
            job != null -> zhEn(
                "这件工作标着进行中（💬 标记或「收到，预计…」，${t(job.since)} 起）",
                "this job is marked in progress (💬 or 「收到，预计…」, since ${t(job.since)})",
            )
            bg != null -> zhEn(
                "电脑报后台在跑（最后回报 ${t(bg.seen)}）",
                "the PC reports a background job (last report ${t(bg.seen)})",
            )
            else -> return null
        }
        return zhEn("为什么显示工作中：", "Why working: ") + because
    }

    /**
     * First the job the turn lists, then the in-progress plan item cut to 40, then a topic marker
     * in the turn's reply.
     */
    internal fun turnTopic(turn: LiveTurn, jobs: List<Job>): String? {
        jobs.firstOrNull { it.ev.id in turn.ids }?.let { topicIn(it.ev.content) ?: brief(it.ev.content) }
            ?.let { return it }
        return turn.plan.firstOrNull { it.second == "in_progress" }?.first?.let { TaskBoard.short(it, 40) }
            ?: turn.said?.let { topicIn(it) }
    }

    /**
     * Captures the text inside 【主题：…】.
     */
    private val TOPIC = Regex("【主题：([^】]+)】")

    private fun topicIn(text: String): String? =
        TOPIC.find(text)?.groupValues?.get(1)?.trim()?.ifEmpty { null }?.let { TaskBoard.short(it, 40) }

    /**
     * Text that already is the processing phrase passes through. Otherwise a leading agent name is
     * removed, but only when more text follows it.
     */
    internal fun bgTopic(shown: String, names: List<String>): String {
        if (shown == "正在处理" || shown.startsWith("正在处理：")) return shown
        val topic = names.firstOrNull { shown.startsWith(it) && shown.length > it.length }
            ?.let { shown.removePrefix(it) } ?: shown
        return zhEn("任务主题：", "Task: ") + topic
    }

    const val BUBBLE_CHARS = 8

    /**
     * Uses the text after the first colon separator, without any Task prefix. Up to 16 width units
     * are shown whole. Longer text is cut at 14 units with "…". Example: 10 CJK characters (width
     * 20) become 7 characters plus "…".
     */
    fun bubble(p: Person): String {
        val topic = p.line.substringAfter(zhEn("：", ": "), "").removePrefix(zhEn("任务主题：", "Task: ")).trim()
        if (topic.isEmpty()) return zhEn("工作中", "Working")
        // CJK and other wide glyphs count double.
        fun w(c: Char) = if (c < '\u2e80') 1 else 2
        if (topic.sumOf { w(it) } <= 16) return topic
        var used = 0
        return topic.takeWhile { c -> (used + w(c) <= 14).also { used += w(c) } }.trimEnd() + "…"
    }

    /**
     * First non-empty, non-quote line with mentions blanked. A leading 【 is removed and 】 becomes
     * a space, then the result is cut to 40.
     */
    internal fun brief(text: String): String {
        val line = text.lines().map { Topic.MENTION.replace(it, " ").trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith(">") } ?: ""
        return TaskBoard.short(line.trimStart('【').replace("】", " "), 40)
    }

    /**
     * Keeps events whose content holds at least one question.
     */
    fun asks(waiting: List<Event>): List<Event> = waiting.filter { Choices.questions(it.content).isNotEmpty() }

    /**
     * At most n top-level, non-deleted messages with non-empty text, newest first.
     */
    fun wall(messages: List<Event>, deleted: Set<String>, name: (String) -> String, n: Int = 5): List<WallLine> =
        messages.asSequence()
            .filter { it.id !in deleted && !Threads.isReply(it) }
            .map { it to brief(it.content) }
            .filter { it.second.isNotEmpty() }
            .sortedByDescending { it.first.createdAt }
            .take(n)
            .map { (e, text) -> WallLine(e.pubkey, name(e.pubkey), text, e.createdAt) }
            .toList()

    /**
     * key is the token used in stored pick strings.
     */
    enum class Act(val key: String, val label: String) {
        WORK("work", "工作中"),
        WAIT("wait", "在等"),
        WALK("walk", "走路"),
        REVIEW("review", "送审"),
        REST("rest", "休息"),
        SLEEP("sleep", "睡觉"),
    }

    data class Credit(
        val file: String,
        val shows: String,
        val author: String,
        val source: String,
        val license: String = "",
    )

    /**
     * Effect groups are skipped by isSheet and reported by isFx.
     */
    data class Group(val name: String, val count: Int, val fx: Boolean = false)

    data class Person(
        val pk: String,
        val name: String,
        val home: Room,
        val pose: Pose,
        val at: Room,
        val line: String,
        val rows: List<TaskBoard.Row>,
        val job: Job?,
        val look: String? = null,
        val asks: Int = 0,
        val why: String? = null,
    )

    data class Pick(val body: List<Int> = emptyList(), val fx: List<Int> = emptyList())

    /**
     * Declaration order is build's primary sort order. REVIEW shares WORKING's label.
     */
    enum class Pose(private val zh: String, private val en: String) {
        WORKING("工作中", "Working"),
        WAITING("在等", "Waiting"),
        REVIEW("工作中", "Working"),
        RESTING("休息", "Resting");

        val label: String get() = zhEn(zh, en)
    }

    /**
     * Ordinal is build's secondary sort order.
     */
    enum class Room(val color: Long, val zh: String, val en: String) {
        BOSS(4294286859L, "经理室", "Manager's Office"),
        PLATFORM(4284704497L, "开发室", "Dev Room"),
        DESIGN(4279286145L, "设计室", "Design Studio"),
        SALES(4293870660L, "销售部", "Sales"),
        RESEARCH(4279150057L, "研究室", "Research"),
        CONTENT(4293675161L, "内容部", "Content"),
        FINANCE(4286893078L, "财务部", "Finance"),
        FOOD(4294538006L, "茶水间", "Pantry"),
        TRADING(4279548070L, "分析室", "Analytics"),
        SERVER(4284773515L, "机房", "Server Room"),
        ONE_PIECE(4289222135L, "审核室", "Review Room"),
        F1_DEV(4284524026L, "开发室", "Dev Room"),
        F1_DESIGN(4281908728L, "设计室", "Design Studio"),
        F1_SALES(4286680312L, "销售部", "Sales"),
        F1_FIX(4287874557L, "排错室", "Debug Room"),
        F2_BOSS(4292888622L, "经理室", "Manager's Office"),
        F2_DEV(4289222135L, "开发室", "Dev Room"),
        F2_PLAN(4290807036L, "方案室", "Solutions Room"),
        F2_SALES(4293425657L, "销售部", "Sales"),
        F2_CS(4292392190L, "客户服务", "Customer Service"),
        UNASSIGNED(4293257195L, "公共工位", "Open Desks"),
        LOUNGE(4287931320L, "休息区", "Lounge"),
        F2_LOUNGE(4287931320L, "休息区", "Lounge");

        /**
         * 1-based floor from the building level.
         */
        val floor: Int get() = OfficeBuilding.level(this) + 1

        /**
         * When ours, the team label; otherwise the built-in bilingual name.
         */
        fun title(ours: Boolean = Company.current.office): String = if (ours) label else zhEn(zh, en)

        /**
         * Pack label, then built-in team label, then the bilingual name.
         */
        val label: String
            get() = OfficeBuildingPack.team()?.roomLabels?.get(name) ?: OurTeam.ROOM_LABELS[name] ?: zhEn(zh, en)

        /**
         * Substrings that homeOf matches against names.
         */
        val keys: List<String>
            get() = (OfficeBuildingPack.team()?.roomKeys ?: OurTeam.ROOM_KEYS)[name] ?: emptyList()
    }

    /**
     * Declaration order and labels define the sheet layout. RUN has no Act, so framesOf never
     * picks its frames.
     */
    enum class Row(val label: String, val count: Int, val act: Act?) {
        SLEEP("睡", 4, Act.SLEEP),
        RUN("跑", 6, null),
        WALK("走", 6, Act.WALK),
        WORK("工作", 8, Act.WORK),
        REVIEW("送审", 8, Act.REVIEW),
    }

    class Side(
        val tall: Int,
        val groups: List<Group>,
        val idle: List<Int>,
        val walk: List<Int>,
        val rects: IntArray,
        val sheet: Boolean = false,
    ) {
        /**
         * Valid frame indices run from 0 to count - 1.
         */
        val count: Int = groups.sumOf { it.count }

        /** First frame index of each group. */
        val starts: List<Int> = groups.runningFold(0) { n, g -> n + g.count }.dropLast(1)

        // rects holds six ints per frame: x, y, w, h, feetX, feetY.
        fun x(i: Int) = rects[6 * i]
        fun y(i: Int) = rects[6 * i + 1]
        fun w(i: Int) = rects[6 * i + 2]
        fun h(i: Int) = rects[6 * i + 3]
        fun feetX(i: Int) = rects[6 * i + 4]
        fun feetY(i: Int) = rects[6 * i + 5]

        /**
         * Subtracts each group's count in turn. With counts [4, 6], i = 7 gives the second group
         * and i = 10 gives null. A negative index lands in the first group.
         */
        fun group(i: Int): Group? {
            var n = i
            for (g in groups) {
                if (n < g.count) return g
                n -= g.count
            }
            return null
        }

        fun isFx(i: Int): Boolean = group(i)?.fx ?: false

        /**
         * Group name plus a 1-based position. With 睡4 and 跑6, i = 5 gives "跑 2". Indices past the
         * end give "#i".
         */
        fun label(i: Int): String {
            var n = i
            for (g in groups) {
                if (n < g.count) return g.name + " " + (n + 1)
                n -= g.count
            }
            return "#$i"
        }
    }

    data class WallLine(val pk: String, val name: String, val text: String, val at: Long)
}
