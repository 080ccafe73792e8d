package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class RelayClient(context: android.content.Context) {
    internal val keys = Keys.load(context)

    internal val _status = MutableStateFlow(RelayStatus.OFFLINE)
    val status: StateFlow<RelayStatus> = _status

    private val _messages = MutableStateFlow<List<Event>>(emptyList())
    val messages: StateFlow<List<Event>> = _messages

    private val _voids = MutableStateFlow<List<Event>>(emptyList())
    val voids: StateFlow<List<Event>> = _voids

    private val _profiles = MutableStateFlow<Map<String, Profile>>(emptyMap())
    val profiles: StateFlow<Map<String, Profile>> = _profiles

    private val _members = MutableStateFlow<Set<String>>(emptySet())
    val members: StateFlow<Set<String>> = _members

    private val _reactions = MutableStateFlow<Map<String, Reaction>>(emptyMap())
    val reactions: StateFlow<Map<String, Reaction>> = _reactions

    private val _seenLedger = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val seenLedger: StateFlow<Map<String, Set<String>>> = _seenLedger

    private val _turns = MutableStateFlow<List<Turn>>(emptyList())
    val turns: StateFlow<List<Turn>> = _turns

    private val _metrics = MutableStateFlow<Map<String, TurnMetric>>(emptyMap())
    val metrics: StateFlow<Map<String, TurnMetric>> = _metrics

    private val _readMarks = MutableStateFlow<Map<String, Long>>(emptyMap())
    val readMarks: StateFlow<Map<String, Long>> = _readMarks
    private val _weekChangedAt = MutableStateFlow(0L)
    val weekChangedAt: StateFlow<Long> = _weekChangedAt

    private val _planUsage = MutableStateFlow(PlanUsage("unknown", null, null, null, 0L, false))
    val planUsage: StateFlow<PlanUsage> = _planUsage

    private val _notes = MutableStateFlow<List<TurnNote>>(emptyList())
    val notes: StateFlow<List<TurnNote>> = _notes
    private val _notesAt = MutableStateFlow(0L)
    val notesAt: StateFlow<Long> = _notesAt

    private val _zh = MutableStateFlow<Map<String, String>>(emptyMap())
    val zh: StateFlow<Map<String, String>> = _zh

    private val _topics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val topics: StateFlow<List<ChannelTopic>> = _topics
    @Volatile private var topicsAt: Long = 0

    // Stores the list locally, then publishes it encrypted to our own key
    fun setTopics(list: List<ChannelTopic>) {
        val at = System.currentTimeMillis()
        // The list and its timestamp change together under the flow's monitor, so a reader holding
        // the same monitor never sees one without the other.
        synchronized(_topics) {
            _topics.value = list
            topicsAt = at
        }
        // Publishing runs on the IO scope after the local update, so the UI shows the new list
        // before the network round trip.
        scope.launch {
            publish(
                Event.sign(
                    keys, 30078, listOf(listOf("d", "orbit-ai-channel-topics")),
                    Nip44.encrypt(ChannelTopics.toJson(at, list), keys.conversationKey(keys.pubkeyHex))
                )
            )
        }
    }

    private val _dmTopics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val dmTopics: StateFlow<List<ChannelTopic>> = _dmTopics
    @Volatile private var dmTopicsAt: Long = 0

    // Stores the list locally, then publishes it encrypted to our own key
    fun setDmTopics(list: List<ChannelTopic>) {
        val at = System.currentTimeMillis()
        // Same pairing as for channel topics: the list and dmTopicsAt change together under the
        // same monitor.
        synchronized(_dmTopics) {
            _dmTopics.value = list
            dmTopicsAt = at
        }
        scope.launch {
            publish(
                Event.sign(
                    keys, 30078, listOf(listOf("d", "kage-dm-topics")),
                    Nip44.encrypt(ChannelTopics.toJson(at, list), keys.conversationKey(keys.pubkeyHex))
                )
            )
        }
    }

    private val _live = MutableStateFlow(LiveState(false, l = 0L, at = 0L))
    val live: StateFlow<LiveState> = _live
    @Volatile private var liveWanted = false

    // A flip re-subscribes typing and asks for usage again over the connected socket
    @Volatile var foreground = false
        set(on) {
            if (field == on) return
            field = on
            // The socket is read under lock so this setter sees the same connection other threads
            // assign; with no socket, the next connect is left to subscribe.
            val ws = synchronized(lock) { ws } ?: return
            if (_status.value == RelayStatus.CONNECTED) {
                watchTyping(ws)
                askUsage(ws)
            }
        }
    // Whether typing is watched in the background; a flip only matters while not in the foreground
    @Volatile var typingInBackground = false
        set(on) {
            // Storing the value is enough while in the foreground, because the foreground setter
            // then subscribes typing no matter what this flag holds.
            if (field == on || foreground) { field = on; return }
            field = on
            val ws = synchronized(lock) { ws } ?: return
            if (_status.value == RelayStatus.CONNECTED) watchTyping(ws)
        }

    @Volatile private var usageHeardAt: Long = 0

    @Volatile var connects = 0
        private set
    private val heardInBackground = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    @Volatile var backgroundAsks = 0
        private set

    /** A copy of the counts heard while backgrounded. */
    val backgroundHeard: Map<Int, Int> get() = HashMap(heardInBackground)

    private val _liveHeard = MutableStateFlow(Pair(0, 0L))
    val liveHeard: StateFlow<Pair<Int, Long>> = _liveHeard

    private val _controlResults = MutableStateFlow<Map<String, String>>(emptyMap())
    val controlResults: StateFlow<Map<String, String>> = _controlResults

    /**
     * Shows an event in the message list right away; nothing is added when an
     * event with the same id is already there.
     */
    fun showLocalOnly(ev: Event) {
        synchronized(_messages) {
            // Checking by id and adding happen inside one synchronized block, so two callers
            // cannot both add the same event.
            if (_messages.value.none { it.id == ev.id }) {
                // The list is re-sorted by createdAt, so a local event lands in time order, not
                // simply at the end.
                _messages.value = (_messages.value + ev).sortedBy { it.createdAt }
            }
        }
    }

    private companion object

    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val lock = Any()
    internal var ws: WebSocket? = null

    internal val lastReq = java.util.concurrent.ConcurrentHashMap<String, String>()

    private fun watchTyping(ws: WebSocket, ifChanged: Boolean = false) {
        if (!foreground && !typingInBackground) {
            // An explicit refresh closes the typing subscription when neither foreground nor
            // background typing is wanted; a refresh made only on change sends nothing.
            if (!ifChanged) ws.send("""["CLOSE",${Event.q("typing")}]""")
            return
        }
        val filters = typingFilters(Config.CHANNEL, _dms.value.keys.toList(), _channels.value.keys.toList())
        // With ifChanged set, an identical filter set already in lastReq is not re-sent; the same
        // set produces the same string, so a repeat REQ is skipped.
        if (ifChanged && lastReq["typing"] == filters) return
        req(ws, "typing", filters)
    }

    internal fun askUsage(ws: WebSocket) {
        val filter = org.json.JSONObject()
            .put("kinds", org.json.JSONArray(listOf(30078)))
            .put("#d", org.json.JSONArray(listOf(PlanUsage.D_TAG, "orbit-ai-progress", PlanUsage.STATUS_D_TAG, PlanUsage.KAGE_D_TAG)))
            .put("authors", org.json.JSONArray(usageSigners().toList()))
            .put("limit", 10)
        // In the background, only ask for events newer than the last one heard
        if (!foreground) {
            // Counts only the usage requests made while backgrounded.
            backgroundAsks++
            if (usageHeardAt > 0) filter.put("since", usageHeardAt + 1)
        }
        req(ws, "usage", filter)
    }

    fun watchLive(on: Boolean) {
        // The wish is recorded before the socket check, so it holds even when no connection exists
        // yet.
        liveWanted = on
        val ws = synchronized(lock) { ws } ?: return
        // The live filter starts from the current time in seconds, so only live events from now on
        // are requested.
        if (on) req(ws, "live", TurnStop.liveFilter(keys.pubkeyHex, System.currentTimeMillis() / 1000))
        else ws.send("""["CLOSE",${Event.q("live")}]""")
    }

    /** Publishes a cancel for the agent's turn; returns the request id when publishing succeeded. */
    suspend fun cancelTurn(agent: String, chat: String): String? {
        val req = java.util.UUID.randomUUID().toString()
        // A fresh request id per call lets each cancel be told apart; null means the publish did
        // not succeed.
        return if (publish(TurnStop.cancelFrame(keys, agent, chat, req)).first) req else null
    }

}
