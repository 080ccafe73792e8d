package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class RelayClient(
    val keys: Keys,
    private val catchUpStore: CatchUpStore?,
) {

    private val _status = MutableStateFlow(RelayStatus.DISCONNECTED)

    private val _messages = MutableStateFlow<List<Event>>(emptyList())

    val turns: StateFlow<List<Turn>> = MutableStateFlow(emptyList())

    private var channelPoll: Job? = null

    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())

    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    private val _edits = MutableStateFlow<Map<String, Event>>(emptyMap())

    private val _dmMessages = MutableStateFlow<Map<String, List<Event>>>(emptyMap())

    @Volatile private var onKageHostStatus: (() -> Unit)? = null

    @Volatile private var nip43Live = false

    private val lock = Any()

    private var ws: WebSocket? = null

    private val requestedProfiles = HashSet<String>()

    @Volatile private var waitingAsked = false

    @Volatile private var catchUpFrom = 0L

    private val emptyQueue = ArrayDeque<String>()

    private val askedEmpty = HashSet<String>()

    private var emptyAsking = false

    private val openedAsked = HashSet<String>()

    @Volatile private var histSub = ""

    private val lastReq = ConcurrentHashMap<String, String>()

    private val retries = ConcurrentHashMap<String, Int>()

    private val retryPending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile private var liveWanted = false
    @Volatile var foreground = false
        private set

    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO
    )

    private var watchedTargets: List<String> = emptyList()

    private var watchedDeleters: List<String> = emptyList()

    @Volatile private var historyLoaded = false

    @Volatile private var readsLoaded = false

    private val myChannels = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    @Volatile private var myChannelsLoaded = false

    @Volatile private var lastSeenAt = 0L

    @Volatile private var typingInBackground = false

    @Volatile private var olderLoading = false

    @Volatile private var olderSub = ""

    private val olderRefused = java.util.concurrent.ConcurrentHashMap<String, Int>()

    private val _olderFailedIn = kotlinx.coroutines.flow.MutableStateFlow<Set<String>>(emptySet())

    /**
     * Runs for each new socket: every per-connection state is reset first, because subscription
     * ids, pending retries and queues from the previous socket mean nothing on this one.
     */
    private fun subscribe(s: WebSocket) {
        lastReq.clear()
        retries.clear()
        retryPending.clear()
        waitingAsked = false
        olderLoading = false
        olderSub = ""
        olderRefused.clear()
        _olderFailedIn.value = emptySet()
        // With no saved position, catch-up starts five minutes before the last seen event, so
        // events written around the disconnect are asked again, e.g. lastSeenAt 1000 gives
        // catchUpFrom 700.
        if (catchUpFrom == 0L && lastSeenAt > 0) catchUpFrom = lastSeenAt - 300
        saveCatchUp()
        resumeFrom = catchUpFrom
        metaWaiting.clear()
        catchUpQueue.clear()
        catchUpChats = null
        catchUpSub = ""
        histSub = ""
        nip43Live = false
        synchronized(emptyQueue) {
            emptyQueue.clear(); askedEmpty.clear(); openedAsked.clear(); emptyAsking = false
        }
        val msgs = JSONObject()
            .put("kinds", JSONArray().put(9))
            .put("#h", JSONArray().put(Config.CHANNEL))
            .put("limit", 200)
        req(s, "msgs", msgs)
        watchEdits(s)
        if (liveWanted) watchLive(true)
        val group = JSONObject()
            .put("kinds", JSONArray().put(39002))
            .put("#d", JSONArray().put(Config.CHANNEL))
        req(s, "group", group)
        // The main group's metadata and joins are only asked for when a channel is configured and
        // the company is not LUCAS_AI.
        if (Company.current != Company.LUCAS_AI && Config.CHANNEL.isNotEmpty()) {
            req(
                s, "mainmeta", JSONObject()
                    .put("kinds", JSONArray().put(39000))
                    .put("#d", JSONArray().put(Config.CHANNEL))
                    .put("limit", 1)
            )
            askJoins(s)
        }
        // Cleared before the history subscriptions answer; startCatchUp only runs from chatsKnown
        // once this is set again.
        historyLoaded = false
        watchedTargets = emptyList()
        watchedDeleters = emptyList()
        if (foreground || typingInBackground) watchTyping(s)
        watchDeletes(s)
        watchMyDeletes(s)
        val dms = JSONObject()
            .put("kinds", JSONArray().put(41001))
            .put("#p", JSONArray().put(keys.pubkeyHex))
            .put("limit", 500)
        req(s, "dms", dms)
        if (keys.pubkeyHex == Config.LUCAS) {

            val cost = JSONObject()
                .put("kinds", JSONArray().put(44200))
                .put("#p", JSONArray().put(Config.LUCAS))
                .put("since", maxOf(System.currentTimeMillis() / 1000 - 30 * 86400,
                    turnsHeardAt - 600))
                .put("limit", 5000)
            req(s, "turns", cost)
        }
        val reads = JSONObject()
            .put("kinds", JSONArray().put(30078))
            .put("authors", JSONArray().put(keys.pubkeyHex))
            .put("limit", 500)
        readsLoaded = false
        req(s, "readstate", reads)
        val perms = JSONObject()
            .put("kinds", JSONArray().put(30078))
            .put("#t", JSONArray().put("kage-perms").put("kage-agentperm"))
            .put("limit", 500)
        req(s, "kageperms", perms)
        if (onKageHostStatus != null) {
            val host = JSONObject()
                .put("kinds", JSONArray().put(30078))
                .put(
                    "#d",
                    JSONArray().put("kage-host")
                        .put("kage-host:" + keys.pubkeyHex)
                )
                .put("limit", 1)
            req(s, "kagehost", host)
        }
        askUsage(s)
        myChannels.clear()
        myChannelsLoaded = false
        val mine = JSONObject()
            .put("kinds", JSONArray().put(39002))
            .put("#p", JSONArray().put(keys.pubkeyHex))
        req(s, "mychans", mine)

        val mnotes = JSONObject()
            .put("kinds", JSONArray().put(44100).put(44101))
            .put("#p", JSONArray().put(keys.pubkeyHex))
            .put("since", System.currentTimeMillis() / 1000 - 5)
        req(s, "membernotes", mnotes)
        watchDms(s)

        channelPoll?.cancel()
        // Every minute while this socket stays connected: usage in the background,
        // channel membership each minute in the foreground and every ten minutes otherwise.
        channelPoll = scope.launch {
            var lastMine = System.currentTimeMillis()
            while (true) {
                kotlinx.coroutines.delay(60_000)
                // Stops the poll once this socket is replaced or the status leaves CONNECTED; the
                // cancel above also stops it when subscribe runs again.
                if (synchronized(lock) { ws } !== s || _status.value != RelayStatus.CONNECTED) break
                if (!foreground) askUsage(s)
                // In the background channel membership is refreshed at most every ten minutes; the
                // minute loop still sends usage requests.
                if (!foreground && System.currentTimeMillis() - lastMine < 600_000) continue
                lastMine = System.currentTimeMillis()
                req(s, "mychans", mine)
            }
        }

        val owned = JSONObject()
            .put("kinds", JSONArray().put(0))
            .put("limit", 500)
        req(s, "owned", owned)
        askArchived(s)
        // Cleared so profiles are requested again on the new socket rather than treated as already
        // asked.
        synchronized(requestedProfiles) { requestedProfiles.clear() }
        requestProfiles(
            s, buildSet {
                addAll(Config.KNOWN_NAMES.keys)
                add(Config.LUCAS)
                add(keys.pubkeyHex)
            }
        )
    }

    @Volatile private var resumeFrom = 0L

    @Volatile private var turnsHeardAt = 0L

    private val metaWaiting = HashSet<String>()

    private val catchUpQueue = ArrayDeque<List<String>>()
    private var catchUpChats: List<String>? = null
    private var catchUpUntil: Long? = null
    private var catchUpSavedAt = 0L
    private var catchUpWaitsForChats = false
    /**
     * Does nothing without a catch-up position, or while the chat list is still awaited; the main
     * channel is always caught up first, then each chat group.
     */
    private fun startCatchUp(s: WebSocket) {
        if (catchUpFrom == 0L || catchUpWaitsForChats) return
        catchUpQueue.clear()
        catchUpQueue.add(listOf(Config.CHANNEL))
        catchUpQueue.addAll(chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList()))
        nextCatchUpChats(s)
    }

    private var catchUpPages = 0

    /**
     * Called once the chat list is known; catch-up starts here only if history has loaded,
     * otherwise it waits for that.
     */
    private fun chatsKnown(s: WebSocket) {
        if (!catchUpWaitsForChats) return
        catchUpWaitsForChats = false
        if (historyLoaded) startCatchUp(s)
    }

    /**
     * An empty queue ends catch-up: the position is zeroed and saved, so the next connect falls
     * back to lastSeenAt.
     */
    private fun nextCatchUpChats(s: WebSocket) {
        catchUpChats = catchUpQueue.removeFirstOrNull()
        catchUpUntil = null
        catchUpPages = 1
        if (catchUpChats == null) {
            catchUpFrom = 0; saveCatchUp()
        } else {
            askCatchUp(s)
        }
    }

    /**
     * Nothing is saved when neither a catch-up position nor a last seen time exists.
     */
    private fun saveCatchUp() {
        val from = when {
            catchUpFrom != 0L -> catchUpFrom
            lastSeenAt > 0 -> lastSeenAt - 300
            else -> return
        }
        catchUpSavedAt = System.currentTimeMillis() / 1000
        catchUpStore?.save(from)
    }

    private var catchUpGot = 0

    private var catchUpOldest = Long.MAX_VALUE

    private var catchUpSub = ""

    private var catchUpSeq = 0

    /**
     * Each page gets a fresh subscription id, so replies to an earlier page can't be counted into
     * this one's catchUpGot and catchUpOldest.
     */
    private fun askCatchUp(s: WebSocket) {
        val chats = catchUpChats ?: return
        catchUpGot = 0
        catchUpOldest = Long.MAX_VALUE
        val f = JSONObject()
            .put("kinds", JSONArray().put(9))
            .put("#h", JSONArray(chats))
            .put("since", catchUpFrom)
            .put("limit", 1000)
        // Only set after the first page; the first page asks for the newest events since
        // catchUpFrom with no upper bound.
        catchUpUntil?.let { f.put("until", it) }
        catchUpSeq++
        catchUpSub = "catchup$catchUpSeq"
        req(s, catchUpSub, f)
    }

    /**
     * Closes this catch-up page, then either moves to the next chat group (short page), gives up
     * on the group after ten pages, or asks an older page. A page under 1000 events means the
     * range since catchUpFrom is exhausted for these chats.
     */
    private fun catchUpPageDone(s: WebSocket) {
        s.send("[\"CLOSE\",\"" + catchUpSub + "\"]")
        // 1000 matches the limit sent in askCatchUp, so a full page may have more events behind
        // it.
        if (catchUpGot < 1000) nextCatchUpChats(s)
        else if (catchUpPages >= 10) {
            ErrorLog.write("catch-up stopped at $catchUpPages pages for ${catchUpChats?.size} chats")
            nextCatchUpChats(s)
        }
        else {
            catchUpPages++
            // A full page that didn't move the oldest timestamp steps one second back to get past it.
            val therePastTheCap =
                if (catchUpUntil == null || catchUpOldest != catchUpUntil) catchUpOldest
                else catchUpOldest - 1
            catchUpUntil = therePastTheCap
            askCatchUp(s)
        }
    }

    /**
     * Keeps only the newest edit per target, then applies it to the main channel list and, if the
     * edit names a chat through its "h" tag, to that chat's list.
     */
    fun applyEdit(edit: Event) {
        val target = Edits.target(edit) ?: return
        synchronized(_edits) {
            // Edits.newer returning anything but this edit means a newer or equal edit is already
            // stored, so an older edit arriving late changes nothing.
            if (Edits.newer(_edits.value[target], edit) !== edit) return
            _edits.value = _edits.value + (target to edit)
        }
        synchronized(_messages) {
            val list = _messages.value
            if (list.any { it.id == target })
                _messages.value = list.map { if (it.id == target) Edits.apply(it, edit) else it }
        }
        edit.tag("h")?.getOrNull(1)?.let { chat ->
            synchronized(_dmMessages) {
                // Chats with no loaded messages are skipped; the stored edit is applied when they
                // load.
                val list = _dmMessages.value[chat] ?: return
                if (list.any { it.id == target })
                    _dmMessages.value = _dmMessages.value +
                        (chat to list.map { if (it.id == target) Edits.apply(it, edit) else it })
            }
        }
    }

    private fun watchEdits(s: WebSocket) {
        // 1209600 seconds is fourteen days, so only edits from the last two weeks are watched.
        val sev = System.currentTimeMillis() / 1000 - 1209600
        val main = JSONObject()
            .put("kinds", JSONArray().put(40003))
            .put("#h", JSONArray().put(Config.CHANNEL))
            .put("since", sev).put("limit", 500)
        req(s, "edits", main)
        val chats = chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList())
        if (chats.isEmpty()) return
        // Builds one filter per chat group, comma-joined, so a single request carries all groups.
        val f = chats.joinToString(",") {
            "{\"kinds\":[40003],\"since\":$sev,\"limit\":500,\"#h\":[${it.joinToString(",") { h -> "\"$h\"" }}]}"
        }
        req(s, "dmedits", f)
    }

}
