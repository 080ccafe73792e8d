package com.syvilix.desktop

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.DeletedTurns
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.LiveState
import com.syvilix.buzzassistant.LiveTurn
import com.syvilix.buzzassistant.PcMemory
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TurnStop
import com.syvilix.buzzassistant.WinTasks
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The always-on Stop handler: watches the relay while the app is closed and sends `cancel_turn`.
 *
 * Lock ordering: [memLock] or [winLock] before [lock].
 */
class StopWatcher(
    private val keys: Keys,
    private val http: OkHttpClient,
    private val state: StopWatchState,
    private val appOpen: () -> Boolean,
    private val graceMs: Long = 5_000L,
    private val relayUrl: String = Config.RELAY_WS,
    private val boardFile: File? = null,
    private val winTasks: WinTaskOps? = null,
    private val askFile: File? = null,
    private val memory: HostMemoryOps? = null,
    private val pcName: String = AgentHost.name,
) {
    companion object {
        /** Immediate delete watcher subscription id. */
        internal const val SUB_MY_DELETES = "mydels"

        /** Live-stream watcher subscription id. */
        internal const val SUB_LIVE = "live"

        /** PC-task ask watcher subscription id. */
        internal const val SUB_WIN_ASK = "winask"

        /** PC-memory ask watcher subscription id. */
        internal const val SUB_MEM_ASK = "memask"

        /** PC-memory publish interval. */
        internal const val MEMORY_MS = 15_000L

        /** PC-task publish interval. */
        internal const val WIN_TASKS_MS = 120_000L

        /** Cancel-turn send attempts. */
        private const val SEND_TRIES = 12

        /** Delay between publish attempts. */
        private const val RETRY_MS = 10_000L

        /** Initial re-ask delay for a closed subscription. */
        private const val ASK_AGAIN_MS = 2_000L
    }

    /** Shared watcher scope. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Guards relay socket state. */
    private val lock = Any()

    /** The currently open relay socket. */
    @Volatile
    private var ws: WebSocket? = null

    /** True after authentication and subscriptions. */
    @Volatile
    private var connected = false

    /** Id of the AUTH event whose OK is awaited before subscribing. */
    private var authId: String? = null

    /** True until [stop]. */
    private var wanted = false

    /** Reconnect attempt counter. */
    private var attempt = 0

    /** Pending reconnect job. */
    private var reconnect: Job? = null

    /** Publishes awaiting OK, keyed by event id. */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

    /** Deleted turn-event ids. */
    private val deleted = DeletedTurns()

    /** Accumulated live turn state. */
    @Volatile
    private var live = LiveState()

    /** Serializes memory ticks and asks. */
    private val memLock = Mutex()

    /** Last clean result. */
    @Volatile
    private var memClean: PcMemory.Clean? = null

    /** Consecutive high-memory ticks. */
    private var memHigh = 0

    /** Last standby sample. */
    @Volatile
    private var memStandby = false

    /** Last standby sample time. */
    private var memStandbyAt = 0L

    /** Last close of leftover processes. */
    @Volatile
    private var memClosed: PcMemory.Closed? = null

    /** Whether leftovers close by themselves; off at each start, as in the app. */
    @Volatile
    private var memAutoClose = false

    /** Serializes PC-task publishing and asks. */
    private val winLock = Mutex()

    /** Last result returned by an action. */
    @Volatile
    private var winDone: WinTasks.Done? = null

    /** Timestamp of the last published PC-task snapshot. */
    @Volatile
    private var winAt = 0L

    /** Rows of the last published AI board. */
    private var boardRows: List<TaskBoard.Row>? = null

    /** Time of the last AI-board publish; 0 forces the next connected tick to republish. */
    private var boardSentAt = 0L

    /** Closed-in-a-row count per subscription. */
    private val closedInARow = ConcurrentHashMap<String, Int>()

    /** Base delay before re-asking a closed subscription. */
    internal var askAgainBaseMs = ASK_AGAIN_MS

    /** Starts delete watching plus optional periodic publishers. */
    fun start() {
        synchronized(lock) {
            wanted = true
            state.save()
            if (ws == null) open()
            if (boardFile != null) {
                // Each loop logs and keeps going on failure, so one bad tick never stops later
                // publishing.
                scope.launch { while (true) { try { boardTick(System.currentTimeMillis() / 1000) } catch (e: Exception) { ErrorLog.write("stop-watch: board not sent", e) }; delay(TaskBoard.READ_SECS * 1000) } }
            }
            if (winTasks != null) {
                scope.launch { while (true) { try { winTasksTick() } catch (e: Exception) { ErrorLog.write("stop-watch: 电脑排程 not sent", e) }; delay(WIN_TASKS_MS) } }
            }
            if (memory != null) {
                scope.launch { while (true) { try { memoryTick() } catch (e: Exception) { ErrorLog.write("stop-watch: 电脑内存 not sent", e) }; delay(MEMORY_MS) } }
            }
        }
    }

    /** Number of agents with a running turn. */
    private fun busy(): Int =
        live.pruned(System.currentTimeMillis() / 1000).turns.filter { it.endedAt == null }.map { it.agent }.toSet().size

    /** Drives periodic PC-memory publish, high-memory streak, automatic clean, and standby sampling. */
    internal suspend fun memoryTick(now: Long = System.currentTimeMillis() / 1000): Boolean = memLock.withLock {
        val ops = memory ?: return@withLock false
        // The streak is reset while the app is open or offline, so an auto clean needs a run of
        // high readings taken while this watcher is in charge.
        if (appOpen() || !connected) { memHigh = 0; return@withLock false }
        val m = sendMemory(ops, now) ?: return@withLock false
        // A reading at or above 90 % extends the streak; any lower reading restarts it from zero.
        memHigh = if (m.usedPct >= 90) memHigh + 1 else 0
        if (PcMemory.shouldAutoClean(m.autoClean, memHigh, busy(), ops.store.autoAt, now)) {
            // The auto time is recorded before cleaning, so a failing clean still counts toward
            // the spacing between auto cleans.
            ops.store.autoAt = now
            runCatching { ops.clean(busy()) }.getOrNull()?.let { memClean = it.copy(auto = true) }
            memHigh = 0
            // Republished so the snapshot shows memory after the clean rather than before it.
            sendMemory(ops, now)
        }
        // With the switch on, leftovers are closed at most once per AUTO_CLOSE_EVERY_SECS.
        if (memAutoClose && now - (memClosed?.at ?: 0L) >= PcMemory.AUTO_CLOSE_EVERY_SECS) {
            runCatching { ops.close() }.getOrNull()?.let { (n, mb) -> memClosed = PcMemory.Closed(now, n, mb, auto = true) }
            sendMemory(ops, now)
        }
        true
    }

    /** Reads, tags and publishes the PC memory snapshot; returns it once the relay accepts it. */
    private suspend fun sendMemory(ops: HostMemoryOps, now: Long): PcMemory? {
        val read = ops.read(memClean) ?: return null
        // Standby readiness is sampled at most every 120 s; a clock that moved backwards forces a
        // fresh sample.
        if (now - memStandbyAt >= 120 || now < memStandbyAt) {
            memStandby = runCatching { ops.standbyReady() }.getOrDefault(false)
            memStandbyAt = now
        }
        val (hist, histAt) = ops.store.history(read.usedPct, now)
        val m = read.copy(history = hist, historyAt = histAt, autoClean = ops.store.auto, standbyReady = memStandby, host = pcName,
            closed = memClosed, autoClose = memAutoClose)
        val ev = Event.sign(keys, 30078, listOf(listOf("d", PcMemory.tagOf(pcName))), Nip44.encrypt(m.toJson(), keys.conversationKey(keys.pubkeyHex)))
        // The snapshot is returned only once the relay confirms, so the high-memory streak only
        // counts published readings.
        return m.takeIf { publish(ev) }
    }

    /** Runs a memory clean, close, auto-clean or auto-close ask once. */
    internal suspend fun memoryAsk(d: String, at: Long, arg: String, now: Long = System.currentTimeMillis() / 1000): Boolean {
        val ops = memory ?: return false
        val myAuto = d == PcMemory.autoTagOf(pcName)
        val close = d == PcMemory.CLOSE_D_TAG
        if (d != "lucas-ai-pc-memory-clean" && !close && d != PcMemory.AUTO_CLOSE_D_TAG && !myAuto) return false
        // A clean or close ask names its target PC; one meant for another host is dropped before
        // the lock is taken.
        if ((d == "lucas-ai-pc-memory-clean" || close) && !PcMemory.cleanIsFor(arg, pcName)) return false
        return memLock.withLock {
            if (appOpen() || !PcMemory.shouldClean(at, ops.store.askDone(d), now)) return@withLock false
            // Recorded before acting, so a repeated or replayed ask with the same time is refused
            // by shouldClean.
            ops.store.doneAsk(d, at)
            if (d == "lucas-ai-pc-memory-clean") {
                runCatching { ops.clean(busy()) }.getOrNull()?.let { memClean = it }
            } else if (close) {
                runCatching { ops.close() }.getOrNull()?.let { (n, mb) -> memClosed = PcMemory.Closed(now, n, mb) }
            } else if (d == PcMemory.AUTO_CLOSE_D_TAG) memAutoClose = arg == "on"
            else ops.store.auto = arg == "on"
            if (connected) runCatching { sendMemory(ops, System.currentTimeMillis() / 1000) }
            true
        }
    }

    /** Publishes the automation task list if a provider exists and the connection is ready. */
    internal suspend fun winTasksTick(): Boolean = winLock.withLock { sendWinTasks() }

    /** Internal non-locking PC-task snapshot publisher. */
    private suspend fun sendWinTasks(): Boolean {
        val ops = winTasks ?: return false
        if (appOpen() || !connected) return false
        val list = ops.read() ?: return false
        // Kept strictly increasing, so two snapshots within the same second still get distinct,
        // ordered times.
        val at = maxOf(System.currentTimeMillis() / 1000, winAt + 1)
        winAt = at
        val key = keys.conversationKey(keys.pubkeyHex)
        for ((i, part) in WinTasks(at, list, winDone, pcName).parts().withIndex()) {
            val ev = Event.sign(keys, 30078, listOf(listOf("d", WinTasks.partTag(i + 1, pcName))), Nip44.encrypt(part, key))
            // Parts go out in order and the send stops at the first rejected part.
            if (!publish(ev)) return false
        }
        return true
    }

    /** Runs a recent PC-task action and republishes with that result. */
    internal suspend fun winTaskAsk(at: Long, action: String, name: String, now: Long = System.currentTimeMillis() / 1000): Boolean {
        val ops = winTasks ?: return false
        return winLock.withLock {
            // An ask is accepted only if it is newer than the last handled one and at most 120 s
            // old, so replays from the relay history are not rerun.
            if (at <= WinTaskAsk.read(askFile) || now - at > 120 || appOpen()) return@withLock false
            // Persisted before acting, so a crash during the action does not rerun it after a
            // restart.
            WinTaskAsk.write(askFile, at)
            winDone = ops.act(action, name)
            runCatching { sendWinTasks() }
            true
        }
    }

    /** Periodic AI-board send. It is skipped while the app is open, detached, or the file is absent. */
    internal suspend fun boardTick(now: Long): Boolean {
        val f = boardFile ?: return false
        // Zeroing the send time forces a resend on the first tick after the app closes, even if
        // the rows did not change.
        if (appOpen()) { boardSentAt = 0; return false }
        if (!connected || !f.isFile) return false
        val b = TaskBoard.read(f.readText(), now)
        // Unchanged rows are resent only every 600 s as a refresh.
        if (b.rows == boardRows && now - boardSentAt < TaskBoard.RESEND_SECS) return false
        val ev = TaskBoard.event(keys, b)
        if (!publish(ev)) return false
        boardRows = b.rows; boardSentAt = now
        return true
    }

    /** Closes the watcher and cancels all sessions. */
    fun stop() {
        synchronized(lock) {
            wanted = false
            reconnect?.cancel()
            ws?.close(1000, null)
            ws = null
            connected = false
            // Cancelling the scope also ends the periodic publishers and pending stop jobs; the
            // watcher cannot be started again after this.
            scope.cancel()
        }
    }

    /** True when no coroutine created by this watcher is still active. */
    internal fun idle(): Boolean = scope.coroutineContext[Job]!!.children.none { it.isActive }

    /** Installs a fake or real socket and subscribes after it is ready. */
    internal fun attach(socket: WebSocket) {
        // Marked connected straight away because no AUTH exchange happens on an attached socket.
        synchronized(lock) { ws = socket; connected = true }
        subscribe(socket)
    }

    /** Creates the OkHttp WebSocket and connects a compact listener to [handle] and [dropped]. */
    private fun open() {
        authId = null
        connected = false
        ws = http.newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames from a socket that has since been replaced are ignored, so a late message
                // from an old connection cannot touch current state.
                if (webSocket !== ws) return
                try { handle(webSocket, JSONArray(text)) } catch (e: Exception) { ErrorLog.write("stop-watch: bad frame", e) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket, t.message ?: "network error")

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, "closed $code $reason")
        })
    }

    /** Resets transient state for the current socket only and schedules backoff reconnecting. */
    private fun dropped(socket: WebSocket, why: String) {
        synchronized(lock) {
            // Only the current socket may reset state; a late close or failure from a replaced
            // socket must not null out the newer one.
            if (socket !== ws) return
            ws = null
            connected = false
            // Every publish waiting on this socket is failed at once instead of running out its 15
            // s timeout, since no OK can arrive on a dead connection.
            for (d in pending.values) d.complete(false)
            pending.clear()
            // Logged only on the first drop of a streak, so a relay that stays down does not flood
            // the log on every retry.
            if (attempt == 0) ErrorLog.write("stop-watch: relay connection dropped: $why")
            if (!wanted) return
            // Backoff doubles from 1 s per failed attempt and is capped: attempt 0 waits 1 s,
            // attempt 3 waits 8 s, attempt 6 and later wait 64 s, clipped to 60 s. The counter
            // resets only when AUTH is accepted.
            val wait = (1000L shl attempt.coerceAtMost(6)).coerceAtMost(60_000)
            attempt++
            reconnect = scope.launch {
                delay(wait)
                // Re-checked under the lock because stop() or another reconnect may have run
                // during the delay; opening twice would leave two live sockets.
                synchronized(lock) { if (wanted && ws == null) open() }
            }
        }
    }

    /** Protocol frame router for OK, AUTH, CLOSED, and EVENT frames. */
    internal fun handle(socket: WebSocket, a: JSONArray) {
        when (a.optString(0)) {
            "OK" -> {
                val id = a.getString(1)
                // The OK for our AUTH event gates subscribing; any other OK id belongs to a
                // publish awaiting its result.
                if (id == authId) {
                    if (a.optBoolean(2)) {
                        // Subscriptions are sent only after the relay accepts AUTH, because
                        // filters on our own events may be refused before that.
                        synchronized(lock) { attempt = 0; connected = true }
                        subscribe(socket)
                    } else {
                        ErrorLog.write("stop-watch: relay AUTH rejected: ${a.optString(3)}")
                        socket.close(1000, null)
                    }
                } else pending.remove(id)?.complete(a.optBoolean(2))
            }
            "AUTH" -> {
                val ev = Event.sign(keys, 22242, listOf(listOf("relay", relayUrl), listOf("challenge", a.getString(1))), "")
                // Stored so the matching OK can be told apart from OKs for ordinary publishes.
                authId = ev.id
                socket.send("[\"AUTH\"," + ev.toJson() + "]")
            }
            "EVENT" -> onEvent(Event.parse(a.getJSONObject(2)))
            "CLOSED" -> {
                val sub = a.optString(1)
                ErrorLog.write("stop-watch: relay closed $sub: ${a.optString(2)}")
                if (sub == SUB_MY_DELETES || sub == SUB_LIVE || (sub == SUB_WIN_ASK && winTasks != null) || (sub == SUB_MEM_ASK && memory != null)) askAgain(socket, sub, System.currentTimeMillis() / 1000)
            }
        }
    }

    /** Delays and reposts a closed subscription using exponential backoff per subscription id. */
    private fun askAgain(socket: WebSocket, sub: String, closedAt: Long) {
        // Counts consecutive CLOSED frames per subscription; subscribe() clears the counts on each
        // fresh connection.
        val n = closedInARow.merge(sub, 1, Int::plus) ?: 1
        // Per-subscription backoff from the base delay: with 2 s the waits are 2, 4, 8, 16, 32, 64
        // s, where the shift stops at 5 and the result is clipped to 60 s.
        val wait = (askAgainBaseMs shl (n - 1).coerceAtMost(5)).coerceAtMost(60_000)
        scope.launch {
            delay(wait)
            // The socket may have dropped or been replaced during the wait; re-asking on a stale
            // socket would be lost.
            if (socket !== ws || !connected) return@launch
            when (sub) {
                // The filter starts from the close time, so only events after the subscription
                // lapsed are asked for again.
                SUB_MY_DELETES -> req(socket, sub, TurnStop.myDeletesFilter(keys.pubkeyHex, closedAt))
                SUB_LIVE -> req(socket, sub, TurnStop.liveFilter(keys.pubkeyHex, closedAt))
                SUB_WIN_ASK -> req(socket, sub, winAskFilter())
                SUB_MEM_ASK -> req(socket, sub, memAskFilter())
            }
        }
    }

    /** Sends filters valid for the current connection; clears closed counters first. */
    private fun subscribe(socket: WebSocket) {
        val now = System.currentTimeMillis() / 1000
        closedInARow.clear()
        req(socket, SUB_MY_DELETES, TurnStop.myDeletesFilter(keys.pubkeyHex, now))
        req(socket, SUB_LIVE, TurnStop.liveFilter(keys.pubkeyHex, now))
        if (winTasks != null) req(socket, SUB_WIN_ASK, winAskFilter())
        if (memory != null) req(socket, SUB_MEM_ASK, memAskFilter())
    }

    /** Subscription for memory asks targeted at this PC. */
    private fun memAskFilter(): JSONObject = JSONObject()
        .put("kinds", JSONArray().put(30078)).put("authors", JSONArray().put(keys.pubkeyHex))
        .put("#d", JSONArray().put("lucas-ai-pc-memory-clean").put(PcMemory.autoTagOf(pcName))
            .put(PcMemory.CLOSE_D_TAG).put(PcMemory.AUTO_CLOSE_D_TAG))
        .put("limit", 4)

    /** PC-task ask filter. */
    private fun winAskFilter(): JSONObject = JSONObject()
        .put("kinds", JSONArray().put(30078)).put("authors", JSONArray().put(keys.pubkeyHex))
        .put("#d", JSONArray().put("lucas-ai-win-tasks-ask")).put("limit", 1)

    /** Writes a relay REQ frame. */
    private fun req(socket: WebSocket, sub: String, filter: JSONObject) {
        socket.send("[\"REQ\"," + Event.q(sub) + "," + filter + "]")
    }

    /**
     * Routes one relay event in order: delete, live turn update, own ask.
     */
    private fun onEvent(ev: Event) {
        val now = System.currentTimeMillis() / 1000
        when (ev.kind) {
            5 -> { // the instant a conversation is deleted, cancel-turn its turns.
                // Only our own signed deletes may cancel turns; an unverified or foreign kind-5
                // event is ignored.
                if (ev.pubkey != keys.pubkeyHex || !Event.verified(ev)) return
                synchronized(deleted) { for (id in ev.tagValues("e")) deleted.add(id, ev.createdAt) }
                check(now)
            }
            LiveState.KIND -> {
                // Control frames carry no turn state, so they are ignored before the cost of
                // decrypting.
                if (ev.tag("frame")?.getOrNull(1) == "control") return
                if (ev.tagValues("p").none { it == keys.pubkeyHex }) return
                val plain = try { Nip44.decrypt(ev.content, keys.conversationKey(ev.pubkey)) } catch (e: Exception) { return }
                // Cheap check before parsing: only plaintext mentioning a turn_ event can change
                // live state.
                if ("\"turn_" !in plain) return
                synchronized(this) { live = LiveState.events(plain).fold(live) { s, e -> LiveState.apply(s, ev.pubkey, e, now) } }
                check(now)
            }
            30078 -> {
                val d = ev.tag("d")?.getOrNull(1)
                // Memory asks are handled first and return; everything else under kind 30078 can
                // only be a PC-task ask.
                if (memory != null && d != null && PcMemory.isAskTag(d) && ev.pubkey == keys.pubkeyHex && Event.verified(ev)) {
                    val plain = try { Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex)) } catch (e: Exception) { return }
                    val (at, arg) = PcMemory.ask(plain) ?: return
                    scope.launch { try { memoryAsk(d, at, arg) } catch (e: Exception) { ErrorLog.write("stop-watch: 电脑内存 ask not done", e) } }
                    return
                }
                if (winTasks == null || ev.pubkey != keys.pubkeyHex || d != "lucas-ai-win-tasks-ask" || !Event.verified(ev)) return
                val plain = try { Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex)) } catch (e: Exception) { return }
                val (at, action, name) = WinTasks.parseAsk(plain) ?: return
                // An ask for another PC sharing the same keys is ignored.
                if (!WinTasks.askIsFor(WinTasks.askHost(plain), pcName)) return
                scope.launch { try { winTaskAsk(at, action, name) } catch (e: Exception) { ErrorLog.write("stop-watch: 电脑排程 ask not done", e) } }
            }
        }
    }

    /**
     * Finds Stop work and schedules background cancel handling.
     *
     * Order:
     * 1. drop turns already stopped
     * 2. plan from received delete ids
     * 3. launch background cancels after grace
     */
    private fun check(now: Long) {
        // Turns already marked stopped in the persisted state are skipped, so a restart or
        // repeated event does not send a second cancel.
        val turns = live.turns.filterNot { state.wasStopped(StopWatchState.key(it)) }
        val stop = synchronized(deleted) { deleted.toStop(turns, now) }
        for (t in stop) scope.launch { stopLater(t) }
    }

    /** Waits out the grace, re-checks that it is still running, then sends an awaited cancel_turn. */
    private suspend fun stopLater(t: LiveTurn) {
        val chat = t.chat ?: return
        // The grace gives turn_end or the open app time to finish the turn before a cancel is sent
        // from here.
        delay(graceMs)
        repeat(SEND_TRIES) { n ->
            val cur = live.turns.firstOrNull { it.agent == t.agent && it.turnId == t.turnId }
            // turn_end finished the turn, or the normal app path sent the Stop frame.
            if (cur == null || cur.endedAt != null || appOpen()) return
            // While disconnected the attempt is spent waiting; 12 tries 10 s apart cover about 110
            // s after the grace.
            if (connected) {
            val ev = TurnStop.cancelFrame(keys, t.agent, chat, UUID.randomUUID().toString())
            if (publish(ev)) {
                // Marked stopped only after the relay confirms with OK, so a failed send is
                // retried rather than forgotten.
                state.markStopped(StopWatchState.key(t), chat, ev.createdAt)
                return
            }
            }
            if (n < SEND_TRIES - 1) delay(RETRY_MS) else ErrorLog.write("stop-watch: couldn't send cancel_turn for ${t.turnId} (not connected)")
        }
    }

    /** Sends one event and waits for its exact-id OK. Returns false on missing socket/send/reply/timeout. */
    private suspend fun publish(ev: Event): Boolean {
        val socket = synchronized(lock) { ws } ?: return false
        val d = CompletableDeferred<Boolean>()
        pending[ev.id] = d
        // send() returns false when the socket is already closing, and then no OK can ever come.
        if (!socket.send("[\"EVENT\"," + ev.toJson() + "]")) {
            pending.remove(ev.id); return false
        }
        // A missing OK within 15 s counts as failure; the pending entry is removed so a late OK is
        // ignored.
        val reply = withTimeoutOrNull(15_000) { d.await() }
        if (reply == null) {
            pending.remove(ev.id)
            return false
        }
        return reply
    }
}
