package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay connection: one WebSocket carrying all the Nostr traffic, plus the state flows
 * the UI reads from it.
 *
 * Most state is kept as a private MutableStateFlow paired with a read-only StateFlow of the same
 * name without the underscore.
 *
 * The optional stores are nullable, and each one that is null turns its feature off. With no seen
 * store the ledger starts empty, and with no archive store nothing is restored.
 *
 * requestedProfiles has its own monitor, while lock guards ws.
 */
class RelayClient(internal val keys: Keys, private val http: OkHttpClient,
                  private val seenStore: SeenStore? = null,
                  private val archiveStore: ArchiveStore? = null,
                  /** catch-up floor store; null = no catch-up. */
                  private val catchUpStore: CatchUpStore? = null,
                  // Stable per install: a new id per launch would leave one more read-state:<id>
                  // event on the relay at every start.
                  private val readClientId: String = "example-ai-desktop",
                  // The mention and waiting-ignored maps the caller kept from the last run; the
                  // relay's own copies are merged in once the read state loads.
                  private val initialMentionSeen: Map<String, Long> = emptyMap(),
                  private val initialWaitingIgnored: Map<String, Long> = emptyMap()) {
    /**
     * SupervisorJob keeps one failed publish from cancelling the scope and every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val _status = MutableStateFlow(RelayStatus.DISCONNECTED)
    val status: StateFlow<RelayStatus> = _status
    private val _detail = MutableStateFlow("")
    val detail: StateFlow<String> = _detail
    private val _messages = MutableStateFlow<List<Event>>(emptyList())
    val messages: StateFlow<List<Event>> = _messages
    // Void-marked lines, gathered separately from the chat timeline.
    private val _voids = MutableStateFlow<List<Event>>(emptyList())
    val voids: StateFlow<List<Event>> = _voids
    private val _profiles = MutableStateFlow<Map<String, Profile>>(emptyMap())
    val profiles: StateFlow<Map<String, Profile>> = _profiles
    // The main channel's roster (kind 39002), minus hidden agents and removed members.
    private val _members = MutableStateFlow<Set<String>>(emptySet())
    val members: StateFlow<Set<String>> = _members
    // Emoji reactions (kind 7), keyed by the reaction's event id.
    private val _reactions = MutableStateFlow<Map<String, Reaction>>(emptyMap())
    val reactions: StateFlow<Map<String, Reaction>> = _reactions
    // Seen ledger: message id -> pubkeys that reacted to it with 👀 or 💬.
    // loaded synchronously from the seen store, if there is one.
    private val _seenLedger = MutableStateFlow<Map<String, Set<String>>>(seenStore?.load() ?: emptyMap())
    val seenLedger: StateFlow<Map<String, Set<String>>> = _seenLedger
    // Agent turns (kind 44200) in the main channel.
    private val _turns = MutableStateFlow<List<Turn>>(emptyList())
    val turns: StateFlow<List<Turn>> = _turns
    // Decrypted turn metrics, by event id.
    private val _metrics = MutableStateFlow<Map<String, TurnMetric>>(emptyMap())
    val metrics: StateFlow<Map<String, TurnMetric>> = _metrics
    // Read cursor per context, published NIP-44 encrypted to our own key.
    private val _readMarks = MutableStateFlow<Map<String, Long>>(emptyMap())
    // Keys that came from this client's own read-state blob; read from other threads.
    @Volatile private var ownReadKeys: Set<String> = emptySet()
    val readMarks: StateFlow<Map<String, Long>> = _readMarks

    private val _planUsage = MutableStateFlow<PlanUsage?>(null)
    private var planUsageEventAt = 0L
    // When the weekly percentage last changed (the usage's updatedAt); 0 until a change is seen.
    private val _weekChangedAt = MutableStateFlow(0L)
    val weekChangedAt: StateFlow<Long> = _weekChangedAt
    val planUsage: StateFlow<PlanUsage?> = _planUsage

    // Live agent turn notes, replaced only by a newer bundle.
    private val _notes = MutableStateFlow<List<TurnNote>>(emptyList())
    val notes: StateFlow<List<TurnNote>> = _notes

    private val _notesAt = MutableStateFlow(0L)
    val notesAt: StateFlow<Long> = _notesAt

    // Turn-note translations by id.
    private val _zh = MutableStateFlow<Map<String, String>>(emptyMap())
    val zh: StateFlow<Map<String, String>> = _zh
    private var zhPublish: Job? = null

    // Channel topics, replaced only by a newer blob.
    private val _topics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val topics: StateFlow<List<ChannelTopic>> = _topics
    @Volatile private var topicsAt: Long = 0

    // DM topics, replaced only by a newer blob.
    private val _dmTopics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val dmTopics: StateFlow<List<ChannelTopic>> = _dmTopics
    @Volatile private var dmTopicsAt: Long = 0

    private val _live = MutableStateFlow(LiveState())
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
    @Volatile private var dmsLoadedOnce = false
    @Volatile private var dmRxLoadedOnce = false
    @Volatile private var resumeFrom: Long = 0  // after a first load, message subscriptions ask only from here
    @Volatile private var turnsHeardAt = 0L

    @Volatile var connects = 0
        private set
    /**
     * Events heard while in the background, counted per kind. This map is concurrent because it
     * can be updated off the main thread while foreground is toggled.
     */
    private val heardInBackground = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    @Volatile var backgroundAsks = 0
        private set

    /** A copy of the counts heard while backgrounded. */
    val backgroundHeard: Map<Int, Int> get() = HashMap(heardInBackground)

    /** 收到的 live 帧数和最后一次收到的时间（秒） */
    private val _liveHeard = MutableStateFlow(0 to 0L)
    val liveHeard: StateFlow<Pair<Int, Long>> = _liveHeard

    /** requestId → control_result 的 status */
    private val _controlResults = MutableStateFlow<Map<String, String>>(emptyMap())
    val controlResults: StateFlow<Map<String, String>> = _controlResults

    private val deletedTurns = DeletedTurns()

    /** 聊天 → 因删消息而被停掉的那一轮 */
    private val _stoppedNotes = MutableStateFlow<Map<String, StoppedNote>>(emptyMap())
    val stoppedNotes: StateFlow<Map<String, StoppedNote>> = _stoppedNotes.asStateFlow()

    /** Gedächtnis pro PC, verschlüsselt als Kind 30078 publiziert. */
    private val _pcMemories = MutableStateFlow<Map<String, PcMemory>>(emptyMap())
    val pcMemories: StateFlow<Map<String, PcMemory>> = _pcMemories

    /** d → (Zeitpunkt, Rückfrage); nur eine neuere ersetzt die alte. */
    private val _pcAsks = MutableStateFlow<Map<String, Pair<Long, String>>>(emptyMap())
    val pcAsks: StateFlow<Map<String, Pair<Long, String>>> = _pcAsks

    /** d → neuester gesehener Zeitpunkt; Änderungen werden publiziert. */
    internal val _threadSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    val threadSeen: StateFlow<Map<String, Long>> = _threadSeen
    private var threadSeenPublish: Job? = null

    /** Set once the initial reads are in; [awaitReads] waits on it. */
    @Volatile
    private var readsLoaded = false

    /** Raw board as received or published. */
    private val _taskBoard = MutableStateFlow<TaskBoard?>(null)

    /** The board as shown: the latest [_taskBoard] with [cancelledRows] applied. */
    private val _boardShown = MutableStateFlow<TaskBoard?>(null)
    // taskBoard exposes the shown board, not _taskBoard.
    val taskBoard: StateFlow<TaskBoard?> = _boardShown

    /** Cancelled rows applied to every shown board. */
    private var cancelledRows: Map<String, Long> = emptyMap()

    // ── Win tasks (kind 30078, like PcMemory), one slot per host group. ──

    /** Neueste Aufgabenliste der Hauptgruppe. */
    private val _winTasks = MutableStateFlow<WinTasks?>(null)
    val winTasks: StateFlow<WinTasks?> = _winTasks

    /** Neueste Aufgabenliste der KAGE-Gruppe. */
    private val _kageWinTasks = MutableStateFlow<WinTasks?>(null)
    val kageWinTasks: StateFlow<WinTasks?> = _kageWinTasks

    // Partial win-task blobs, joined per host.
    private val winTaskParts = HashMap<String, WinTasks.Joiner>()

    /** Neueste Rückfrage; nur eine neuere ersetzt sie. */
    private val _winTaskAsk = MutableStateFlow<WinTasks.Ask?>(null)
    val winTaskAsk: StateFlow<WinTasks.Ask?> = _winTaskAsk

    // The mention read state, keyed by mention with its seen time.
    private val _mentionSeen = MutableStateFlow(initialMentionSeen)
    val mentionSeen: StateFlow<Map<String, Long>> = _mentionSeen
    // Derived from seen so every old write path keeps the two in agreement.
    private val _mentionOpened = MutableStateFlow(_mentionSeen.value.keys)
    // Opened keys kept alongside the seen map's keys in the opened set.
    private var mentionOpenedOld: Set<String> = emptySet()
    val mentionOpened: StateFlow<Set<String>> = _mentionOpened

    private var mentionPublish: Job? = null

    private val _waitingIgnored = MutableStateFlow(loadWaitingIgnored())
    val waitingIgnored: StateFlow<Map<String, Long>> = _waitingIgnored
    private var ignoredPublish: Job? = null

    private val _synced = MutableStateFlow<SyncedSettings?>(null)
    val synced: StateFlow<SyncedSettings?> = _synced

    private val _permEvents = MutableStateFlow<List<Event>>(emptyList())
    val permEvents: StateFlow<List<Event>> = _permEvents
    val kageRoles = MutableStateFlow<Map<String, String>>(emptyMap())
    val kageHosts = MutableStateFlow(HostRoster(emptySet(), null))

    // Debounce for the read-state publish — one kind-30078 per burst, not per message.
    private var readPublish: Job? = null
    private var channelPoll: Job? = null

    // Ids removed by kind-5 deletes.
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> = _deleted

    // Who is typing: pubkey -> last heard (epoch ms) from kind 20002.
    private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())
    val typing: StateFlow<Map<String, Long>> = _typing

    // Channel id -> channel name; every chat seen.
    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    val channels: StateFlow<Map<String, String>> = _channels

    // Channel id -> its members, from kind 39002.
    private val _channelMembers = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val channelMembers: StateFlow<Map<String, Set<String>>> = _channelMembers.asStateFlow()
    private val _mainChannelName = MutableStateFlow("")
    val mainChannelName: StateFlow<String> = _mainChannelName
    @Volatile
    private var mainChannelNameAt = 0L
    private val _removed = MutableStateFlow<Set<String>>(emptySet())     // members removed from the relay
    val removed: StateFlow<Set<String>> = _removed
    private val membershipAt = HashMap<String, Long>()
    @Volatile private var rawMembers: Set<String> = emptySet()
    @Volatile private var rawChannelMembers: Map<String, Set<String>> = emptyMap()
    // DM id -> its participants (for this keypair).
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val dms: StateFlow<Map<String, List<String>>> = _dms

    // Pubkeys whose profile carries an auth tag.
    private val _agentProfiles = MutableStateFlow<Set<String>>(emptySet())
    val agentProfiles: StateFlow<Set<String>> = _agentProfiles
    private val _agentOwners = MutableStateFlow<Map<String, String>>(emptyMap())
    val agentOwners: StateFlow<Map<String, String>> = _agentOwners

    // Agent pubkey -> createdAt of the newest profile that names this owner.
    private val _owned = MutableStateFlow<Map<String, Long>>(emptyMap())
    val owned: StateFlow<Map<String, Long>> = _owned

    // Archived pubkeys (kind 13535), later-wins by createdAt.
    private val _archived = MutableStateFlow<Set<String>>(emptySet())
    val archived: StateFlow<Set<String>> = _archived
    private var archivedAt = 0L

    // The relay's own pubkey, read from its NIP-11 document on first use
    @Volatile
    private var relaySelf: String? = null

    // Last usage failure: (reason, at).
    private val _usageProblem = MutableStateFlow<Pair<String, Long>?>(null)
    val usageProblem: StateFlow<Pair<String, Long>?> = _usageProblem
    private val hostBackground = HashMap<String, Pair<Long, List<PlanUsage.Background>>>()

    // The host's usage, kept apart from the PC's own.
    private val _kageUsage = MutableStateFlow<PlanUsage?>(null)
    val kageUsage: StateFlow<PlanUsage?> = _kageUsage
    private val _kageUsageProblem = MutableStateFlow<Pair<String, Long>?>(null)
    val kageUsageProblem: StateFlow<Pair<String, Long>?> = _kageUsageProblem

    private val _edits = MutableStateFlow<Map<String, Event>>(emptyMap()) // rootId -> newest replacement
    val edits: StateFlow<Map<String, Event>> = _edits

    /** DM threads: key → events of that thread. */
    private val _dmMessages = MutableStateFlow<Map<String, List<Event>>>(emptyMap())
    val dmMessages: StateFlow<Map<String, List<Event>>> = _dmMessages.asStateFlow()

    @Volatile
    var onNewDm: ((String, Event) -> Unit)? = null

    /** Called for each new message in the main channel that was not sent by this account. */
    @Volatile
    var onNewMessage: ((Event) -> Unit)? = null

    @Volatile
    var onAuthed: (() -> Unit)? = null

    @Volatile
    var onRemoved: (() -> Unit)? = null

    /** Called when an event arrives on the "kagehost" subscription. */
    @Volatile
    var onKageHostStatus: (() -> Unit)? = null

    // “not a relay member” 的 AUTH 拒绝连着两次才当作真被移除。
    private var notMemberAuths = 0
    private var removedTold = false

    // NIP-43 订阅已收到 EOSE。
    @Volatile private var nip43Live = false

    // ---- 连接状态 ----
    /**
     * A plain object used as a monitor. It is internal so code elsewhere in the module can
     * synchronize on the same instance.
     */
    internal val lock = Any()
    internal var ws: WebSocket? = null
    private var authEventId: String? = null
    internal var wanted = false
    private var attempt = 0
    private var reconnectJob: Job? = null

    private var profileSub = 0
    private val requestedProfiles = HashSet<String>()

    @Volatile private var historyLoaded = false
    private val myChannels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile private var myChannelsLoaded = false
    private var watchedTargets: List<String> = emptyList()
    private var watchedDeleters: List<String> = emptyList()
    private var rxRefresh: Job? = null   // coalesces follow-up reaction fetches

    /**
     * Keyed by event id and completed by the matching OK, or with false when the connection drops.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Pair<Boolean, String>>>()

    // ---- 老消息懒加载 ----
    @Volatile private var olderLoading = false
    private var olderGot = 0                // events delivered for the page in flight
    private var olderOldest = Long.MAX_VALUE
    private var olderUntil = 0L             // until: of the page in flight

    /** Older history already walked, per chat id (Config.CHANNEL included): the
     *  next until: for that chat. */
    private val olderCursor = ConcurrentHashMap<String, Long>()

    private val _noMoreOlder = MutableStateFlow(false)
    val noMoreOlder: StateFlow<Boolean> = _noMoreOlder

    // Per-DM counterpart: DM pages walk their own cursors and report the
    // end of their history separately.
    private val _noMoreOlderIn = MutableStateFlow<Set<String>>(emptySet())
    val noMoreOlderIn: StateFlow<Set<String>> = _noMoreOlderIn

    // sub id of the page in flight; subscribe() resets it, and each page gets "older$n".
    @Volatile private var olderSub = ""
    private var olderSeq = 0
    @Volatile private var olderChat = ""    // chat the page in flight is for

    // Per-chat count of refused older-history pages; after 3 the chat is
    // added to _olderFailedIn and loadOlder stops asking for it.
    private val olderRefused = ConcurrentHashMap<String, Int>()

    private val _olderFailedIn = MutableStateFlow<Set<String>>(emptySet())
    val olderFailedIn: StateFlow<Set<String>> = _olderFailedIn

    // ---- 搜索 ----
    private var searchSub = 0

    /** In-flight search subs: (collected events, answered signal). */
    private val searches = ConcurrentHashMap<String, Pair<MutableList<Event>, CompletableDeferred<Unit>>>()

    // 搜索还没完成就被 relay 以 CLOSED 拒绝的订阅。
    private val refused = ConcurrentHashMap.newKeySet<String>()

    // 其中因“不是频道成员”被拒的订阅。
    private val refusedNotMember = ConcurrentHashMap.newKeySet<String>()

    private val _waitingHistory = MutableStateFlow<List<Event>>(emptyList())
    val waitingHistory: StateFlow<List<Event>> = _waitingHistory
    private val _waitingLoaded = MutableStateFlow(false)
    val waitingLoaded: StateFlow<Boolean> = _waitingLoaded

    @Volatile
    private var waitingAsked = false

    // Delay before a failed waiting-history pass is retried
    @Volatile
    private var waitingRetryMs = WAITING_RETRY_MS

    // Lower bound (seconds) of the next waiting-history pass
    @Volatile
    private var waitingFrom = 0L

    @Volatile private var lastSeenAt = 0L
    @Volatile
    private var catchUpFrom: Long = 0L
    private var catchUpWaitsForChats = false

    // 还在等频道资料的订阅；全部结束后才算已知全部聊天。
    private val metaWaiting = HashSet<String>()
    private var catchUpSavedAt = 0L
    /**
     * This is the Kotlin collections ArrayDeque, which has no locking of its own.
     */
    private val catchUpQueue = ArrayDeque<List<String>>()
    private var catchUpChats: List<String>? = null
    private var catchUpUntil: Long? = null
    private var catchUpPages = 0
    private var catchUpGot = 0
    private var catchUpOldest = Long.MAX_VALUE
    // Fresh ids are "catchup$n"; subscribe() resets it.
    private var catchUpSub = ""
    private var catchUpSeq = 0

    private val emptyQueue = ArrayDeque<String>()
    private val askedEmpty = HashSet<String>()
    private var emptyAsking = false
    private val openedAsked = HashSet<String>()

    private val _histNotes = MutableStateFlow<Map<String, String>>(emptyMap()) // chat → load result note
    val histNotes: StateFlow<Map<String, String>> = _histNotes
    @Volatile private var histId: String? = null
    @Volatile private var histGot = 0
    @Volatile private var histSub: String = ""
    private var histSeq = 0

    internal val lastReq = ConcurrentHashMap<String, String>()
    // Retry counts for rate-limited or transiently closed REQs, per sub; cleared when the sub delivers its EOSE.
    private val retries = ConcurrentHashMap<String, Int>()
    internal val retryPending: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val bulkLock = Any()
    // Bulk subs waiting for their turn, oldest first; their filters are in lastReq.
    private val bulkQueue = ArrayList<String>()
    @Volatile private var bulkOut: String? = null
    @Volatile private var bulkOutAt = 0L
    private var bulkTries = 0
    // The socket the bulk queue belongs to; a new socket starts an empty queue.
    private var bulkSocket: WebSocket? = null
    private var bulkWatch: Job? = null
    private val bigSearches: MutableSet<String> = ConcurrentHashMap.newKeySet<String>()

    private val _dmLoadNote = MutableStateFlow("")
    val dmLoadNote: StateFlow<String> = _dmLoadNote
    @Volatile private var dmsAsk: Job? = null
    @Volatile private var dmsAskSocket: WebSocket? = null

    // restore the archived set from the archive store; a failed load is ignored
    init {
        // Any exception from the archive store is swallowed, which leaves archivedAt at 0 and the
        // archived set unchanged.
        val loaded = try {
            archiveStore?.load()
        } catch (e: Exception) {
            null
        }
        // The store yields the archive timestamp and the archived keys as a pair, and both are
        // restored together.
        loaded?.let { (at, pks) ->
            archivedAt = at
            _archived.value = pks
        }
    }

    // The catch-up floor the last run saved: the first connect asks every chat for what came
    // since then, but never from further back than CATCH_UP_MAX_BACK.
    init {
        val saved = try {
            catchUpStore?.load() ?: 0L
        } catch (e: Exception) {
            ErrorLog.write("relay: catch-up point not read", e)
            0L
        }
        if (saved > 0) catchUpFrom = maxOf(saved, System.currentTimeMillis() / 1000 - CATCH_UP_MAX_BACK)
    }

    // Usage is asked from the signers kageRoles names, so a change of owners or admins asks
    // again; the first value is skipped, since subscribe() asks on every connect.
    init {
        scope.launch {
            UsageSignersFlow(kageRoles, this@RelayClient).distinctUntilChanged().drop(1)
                .collect(UsageCollector(this@RelayClient))
        }
    }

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
                    keys, 30078, listOf(listOf("d", ChannelTopics.D_TAG)),
                    Nip44.encrypt(ChannelTopics.toJson(at, list), keys.conversationKey(keys.pubkeyHex))
                )
            )
        }
    }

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

    private fun watchTyping(ws: WebSocket, ifChanged: Boolean = false) {
        if (!foreground && !typingInBackground) {
            // An explicit refresh closes the typing subscription when neither foreground nor
            // background typing is wanted; a refresh made only on change sends nothing.
            if (!ifChanged) ws.send("""["CLOSE",${Event.q(SUB_TYPING)}]""")
            return
        }
        val filters = typingFilters(Config.CHANNEL, _dms.value.keys.toList(), _channels.value.keys.toList())
        // With ifChanged set, an identical filter set already in lastReq is not re-sent; the same
        // set produces the same string, so a repeat REQ is skipped.
        if (ifChanged && lastReq[SUB_TYPING] == filters) return
        req(ws, SUB_TYPING, filters)
    }

    internal fun askUsage(ws: WebSocket) {
        val filter = org.json.JSONObject()
            .put("kinds", org.json.JSONArray(listOf(30078)))
            .put("#d", org.json.JSONArray(listOf(PlanUsage.D_TAG, TurnNotes.D_TAG, PlanUsage.STATUS_D_TAG, PlanUsage.KAGE_D_TAG)))
            .put("authors", org.json.JSONArray(usageSigners().toList()))
            .put("limit", 10)
        // In the background, only ask for events newer than the last one heard
        if (!foreground) {
            // Counts only the usage requests made while backgrounded.
            backgroundAsks++
            if (usageHeardAt > 0) filter.put("since", usageHeardAt + 1)
        }
        req(ws, SUB_USAGE, filter)
    }

    fun watchLive(on: Boolean) {
        // The wish is recorded before the socket check, so it holds even when no connection exists
        // yet.
        liveWanted = on
        val ws = synchronized(lock) { ws } ?: return
        // The live filter starts from the current time in seconds, so only live events from now on
        // are requested.
        if (on) req(ws, SUB_LIVE, TurnStop.liveFilter(keys.pubkeyHex, System.currentTimeMillis() / 1000))
        else ws.send("""["CLOSE",${Event.q(SUB_LIVE)}]""")
    }

    /** Publishes a cancel for the agent's turn; returns the request id when publishing succeeded. */
    suspend fun cancelTurn(agent: String, chat: String): String? {
        val req = java.util.UUID.randomUUID().toString()
        // A fresh request id per call lets each cancel be told apart; null means the publish did
        // not succeed.
        return if (publish(TurnStop.cancelFrame(keys, agent, chat, req)).first) req else null
    }

    /** 叫智能体停掉这个聊天里正在做的一轮，返回给用户看的结果。 */
    suspend fun stopTurn(agent: String, chat: String): String {
        val id = cancelTurn(agent, chat)
            ?: return zhEn("没发出去（没连上伺服器）", "Not sent (not connected to the server)")
        // 等对应 requestId 的 control_result 回来
        val answer = withTimeoutOrNull(12_000) { _controlResults.mapNotNull { it[id] }.first() }
        return when (answer) {
            "sent" -> zhEn("已经叫 TA 停下来了", "Told them to stop")
            "no_active_turn" -> zhEn("现在没有在做这个聊天的事（可能刚做完）", "They aren't working on anything in this chat right now (they may have just finished)")
            "ambiguous_target" -> zhEn("在这个频道同时做好几件，没办法只停一件；请在频道里直接说要停哪一件", "They're doing several things in this channel and can't stop just one; tell them in the channel which one to stop")
            null -> zhEn("没有回应（跑助理的电脑可能没开，或 App 没收到回覆）", "No response (the PC running the assistants may be off, or the app missed the reply)")
            else -> zhEn("回覆：", "Reply: ") + answer
        }
    }

    private fun onLive(ev: Event) {
        // Control frames are skipped before decrypting, so they never count as heard live frames
        // and never reach the control_result handling.
        if (ev.tag("frame")?.getOrNull(1) == "control") return
        val plain = try {
            Nip44.decrypt(ev.content, keys.conversationKey(ev.pubkey))
        } catch (e: Exception) {
            // A frame that fails to decrypt is dropped whole: it is not counted in _liveHeard and
            // changes no state.
            return
        }
        _liveHeard.value = (_liveHeard.value.first + 1) to System.currentTimeMillis() / 1000
        if (plain.contains("\"control_result")) {
            LiveState.events(plain).filter { it.optString("kind") == "control_result" }.forEach { e ->
                val p = e.optJSONObject("payload") ?: return@forEach
                val id = p.optString("requestId")
                if (id.isBlank()) return@forEach
                // A later result with the same requestId replaces the earlier status; entries are
                // never removed here, so the map grows with each request.
                _controlResults.value = _controlResults.value + (id to p.optString("status"))
            }
        }
        // Only turn and session/update frames can change LiveState; any other decrypted frame has
        // already been counted and checked for control_result above, so it stops here.
        if (!plain.contains("\"turn_") && !plain.contains("session/update")) return
        val now = System.currentTimeMillis() / 1000
        // The read-apply-write on _live runs under one lock, so two frames handled at once cannot
        // both start from the same old state and lose one's events.
        synchronized(_live) {
            var s = _live.value
            LiveState.events(plain).forEach { s = LiveState.apply(s, ev.pubkey, it, now) }
            // The flow is only written when the folded state differs, so collectors do not wake
            // for frames that change nothing.
            if (s != _live.value) _live.value = s
        }
        stopDeletedTurns(now)
    }

    fun canDelete(ev: Event): Boolean = ev.pubkey == keys.pubkeyHex

    suspend fun deleteMessage(ev: Event): Pair<Boolean, String> {
        if (!canDelete(ev)) return false to zhEn("只能删除自己发的消息", "You can only delete your own messages")
        val h = ev.tag("h")?.getOrNull(1)?.let { listOf(listOf("h", it)) } ?: emptyList()
        val del = Event.sign(keys, 5, listOf(listOf("e", ev.id), listOf("k", ev.kind.toString())) + h, "")
        val sent = publish(del)
        if (!sent.first) return sent
        // Local dropping and stop tracking happen only after the deletion event was published; a
        // failed publish returns early and leaves everything untouched.
        dropDeleted(setOf(ev.id))
        synchronized(deletedTurns) {
            deletedTurns.add(ev.id, del.createdAt)
        }
        stopDeletedTurns(System.currentTimeMillis() / 1000)
        return sent
    }

    fun dismissStoppedNote(chat: String) {
        synchronized(_stoppedNotes) {
            _stoppedNotes.value = _stoppedNotes.value - chat
        }
    }

    /** 对被删消息触发的、还在跑的轮次发取消帧 */
    private fun stopDeletedTurns(now: Long) {
        // The turns to stop and their remaining counts are read under one lock, so a concurrent
        // add or notSent cannot split the two.
        val stop = synchronized(deletedTurns) {
            deletedTurns.toStop(_live.value.turns, now).map { it to deletedTurns.stillThere(it) }
        }
        stop.forEach { (t, left) ->
            val chat = t.chat ?: return@forEach
            // A note is shown only when stillThere is above zero; the cancel frame is sent either
            // way.
            if (left > 0) {
                synchronized(_stoppedNotes) {
                    _stoppedNotes.value = _stoppedNotes.value + (chat to StoppedNote(t.agent, left, now))
                }
            }
            scope.launch {
                val sent = publish(TurnStop.cancelFrame(keys, t.agent, chat, UUID.randomUUID().toString()))
                // Only failures that notSent classifies as not sent are reported back, so that
                // turn can be stopped again later.
                if (!sent.first && Failure.notSent(sent.second)) {
                    synchronized(deletedTurns) {
                        deletedTurns.notSent(t.turnId, System.currentTimeMillis() / 1000)
                    }
                }
            }
        }
    }

    private fun watchMyDeletes(socket: WebSocket) {
        req(socket, "mydels", TurnStop.myDeletesFilter(keys.pubkeyHex, System.currentTimeMillis() / 1000))
    }

    /** Drops our own events whose ids are in [ids] from the messages and all DM threads. */
    private fun dropDeleted(ids: Set<String>) {
        synchronized(_messages) {
            // Only events whose id matches and which we authored are removed; a matching id from
            // another pubkey stays.
            _messages.value.filter { it.id in ids && it.pubkey == keys.pubkeyHex }
                .takeIf { it.isNotEmpty() }
                ?.let { gone -> _messages.value = _messages.value - gone.toSet() }
        }
        synchronized(_dmMessages) {
            val next = _dmMessages.value.mapValues { (_, l) ->
                l.filterNot { it.id in ids && it.pubkey == keys.pubkeyHex }
            }
            // Writing only on a real change avoids emitting an equal map to collectors.
            if (next != _dmMessages.value) _dmMessages.value = next
        }
    }

    private fun notePcAsk(d: String, at: Long, arg: String) = synchronized(_pcAsks) {
        // A missing entry counts as 0, so the first ask with a positive time is taken; an equal or
        // older time is ignored.
        if ((_pcAsks.value[d]?.first ?: 0L) < at)
            _pcAsks.value = _pcAsks.value + (d to (at to arg))
    }

    /** Waits up to 20 s for [readsLoaded]. */
    internal suspend fun awaitReads() {
        val until = System.currentTimeMillis() + READS_WAIT_MS
        // Polls every 250 ms and returns after 20 s even if reads never load, so callers must cope
        // with incomplete state.
        while (!readsLoaded && System.currentTimeMillis() < until) delay(250)
    }

    /** Max→max MERGE; republish only on real growth. */
    fun addThreadSeen(more: Map<String, Long>) {
        synchronized(_threadSeen) {
            val next = _threadSeen.value.toMutableMap()
            var changed = false
            for ((d, at) in more) {
                if ((next[d] ?: 0L) < at) { next[d] = at; changed = true }
            }
            if (!changed) return
            // Values only grow per key (e.g. 100 then 90 keeps 100), so merging the same map twice
            // changes nothing and returns before publishing.
            _threadSeen.value = Threads.capSeen(next, THREAD_SEEN_MAX)
        }
        // Only the latest publish is kept running: a burst of merges cancels the pending publish
        // and sends just the newest map.
        threadSeenPublish?.cancel()
        threadSeenPublish = scope.launch { addThreadSeenPublish() }
    }

    fun setCancelledRows(m: Map<String, Long>) = synchronized(_taskBoard) {
        cancelledRows = m
        // Applying to the raw board, not the shown one, keeps cancellations from stacking; with no
        // board yet the shown board stays null.
        _boardShown.value = _taskBoard.value?.withCancelled(m)
    }

    private fun takeBoard(b: TaskBoard, sameTimeToo: Boolean) {
        synchronized(_taskBoard) {
            val cur = _taskBoard.value
            val curAt = cur?.at ?: 0L
            // Replaces only with a strictly newer board; with sameTimeToo an equal timestamp also
            // wins, so a local publish overrides a received board of the same second.
            if (curAt >= b.at && !(sameTimeToo && curAt == b.at)) return
            _taskBoard.value = b
            // The shown board is rebuilt from the raw one so cancelled rows are reapplied to every
            // newer board instead of being lost.
            _boardShown.value = b.withCancelled(cancelledRows)
        }
    }

    /** Keeps [b] locally and publishes it. */
    fun publishTaskBoard(b: TaskBoard) {
        takeBoard(b, true)
        scope.launch { publish(TaskBoard.event(keys, b)) }
    }

    /** Gedächtnis für EINEN PC einspielen und verschlüsselt ins Relay publishen. */
    fun publishPcMemory(m: PcMemory) {
        // The local map is updated before the async publish, so the UI sees the memory even if
        // sending fails.
        synchronized(_pcMemories) { _pcMemories.value = PcMemory.keep(_pcMemories.value, m, true) }
        scope.launch {
            publish(
                Event.sign(
                    keys, 30078,
                    listOf(listOf("d", PcMemory.tagOf(m.host))),
                    Nip44.encrypt(m.toJson(), keys.conversationKey(keys.pubkeyHex)),
                )
            )
        }
    }

    private fun noteWinTaskAsk(a: WinTasks.Ask) = synchronized(_winTaskAsk) {
        if ((_winTaskAsk.value?.at ?: 0L) < a.at) _winTaskAsk.value = a
    }

    /** The state flow for [group]. */
    fun winTasksOf(group: Pcs.Group): StateFlow<WinTasks?> =
        if (group == Pcs.Group.KAGE) _kageWinTasks else _winTasks

    /** Neuester gewinnt pro Gruppe. */
    private fun keepWinTasks(t: WinTasks, sameTimeToo: Boolean) {
        // The slot is chosen by the host's group, so a KAGE host never overwrites the main group's
        // list.
        val flow = if (Pcs.ofHost(t.host) == Pcs.Group.KAGE) _kageWinTasks else _winTasks
        synchronized(flow) {
            val cur = flow.value?.at ?: 0L
            if (cur >= t.at && !(sameTimeToo && cur == t.at)) return
            flow.value = t
        }
    }

    /** Publiziert jeden Teil ([WinTasks.parts]) verschlüsselt unter eigenem d-Tag. */
    fun publishWinTasks(t: WinTasks) {
        keepWinTasks(t, true)
        scope.launch {
            try {
                // Encrypted to our own pubkey, so only these keys can read the stored lists.
                val conv = keys.conversationKey(keys.pubkeyHex)
                // Each part gets its own d tag numbered from 1, so parts replace one another per
                // index rather than overwriting a single event.
                t.parts().forEachIndexed { idx, part ->
                    publish(
                        Event.sign(
                            keys, 30078,
                            listOf(listOf("d", WinTasks.partTag(idx + 1, t.host))),
                            Nip44.encrypt(part, conv),
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures are only
                // logged and the local list stays as kept.
                throw e
            } catch (e: Exception) {
                ErrorLog.write("电脑排程 not sent (${t.tasks.size} tasks)", e)
            }
        }
    }

    /**
     * Ask the bridge for window tasks. The ask is noted locally, then
     * published encrypted to ourselves; returns whether the publish went out.
     */
    suspend fun askWinTask(
        action: String,
        name: String,
        host: String = "",
    ): Boolean {
        val at = System.currentTimeMillis() / 1000
        val content = WinTasks.askContent(at, action, name, host)
        // A null from Ask.of ends the ask before anything is noted or published, so a content
        // Ask.of rejects leaves no local trace.
        val ask = WinTasks.Ask.of(content) ?: return false
        noteWinTaskAsk(ask)
        val evt = Event.sign(
            keys, 30078, listOf(listOf("d", WinTasks.ASK_D_TAG)),
            Nip44.encrypt(content, keys.conversationKey(keys.pubkeyHex)),
        )
        // publish returns a pair whose first value tells whether the event went out; the second
        // value is dropped here.
        return publish(evt).first
    }

    /**
     * Ask the bridge to act on the PC. The ask is noted locally, then
     * published under [d], encrypted to ourselves; returns whether the
     * publish went out.
     */
    suspend fun askPc(
        d: String,
        arg: String = "",
    ): Boolean {
        // The ask's time rides ahead of the optional argument.
        val at = System.currentTimeMillis() / 1000
        notePcAsk(d, at, arg)
        val content = if (arg.isEmpty()) "$at" else "$at $arg"
        val evt = Event.sign(
            keys, 30078, listOf(listOf("d", d)),
            Nip44.encrypt(content, keys.conversationKey(keys.pubkeyHex)),
        )
        return publish(evt).first
    }

    // Returns true when the merge brought in mentions not seen before.
    private fun mergeMentionSeen(more: Map<String, Long>): Boolean = synchronized(_mentionSeen) {
        val before = _mentionSeen.value
        val now = ReadState.mergeSeen(before, more, System.currentTimeMillis() / 1000)
        _mentionSeen.value = now
        // Opened is the seen keys plus the old opened set, so old entries stay opened even when
        // absent from seen.
        _mentionOpened.value = now.keys + mentionOpenedOld
        // True only when the merge added keys; refreshed times alone publish nothing.
        !before.keys.containsAll(now.keys)
    }

    fun addMentionOpened(seen: Map<String, Long>) {
        if (!mergeMentionSeen(seen)) return
        // Cancelling the pending job restarts the two-second wait, so only the last open in a
        // burst publishes.
        mentionPublish?.cancel()
        mentionPublish = scope.launch {
            delay(2000) // one event for a run of opens
            // Wait for the stored read state before publishing the merged set.
            awaitReads()
            val ck = keys.conversationKey(keys.pubkeyHex)
            // ReadState chunks the seen map, so every publish replaces
            // exactly its own part.
            for ((d, json) in ReadState.seenParts(_mentionSeen.value)) {
                val evt = Event.sign(
                    keys, 30078, listOf(listOf("d", d)),
                    Nip44.encrypt(json, ck),
                )
                publish(evt)
            }
        }
    }

    // Keeps at most the 600 latest entries; returns true when [more] brought
    // in keys not ignored before.
    private fun mergeIgnored(more: Map<String, Long>): Boolean = synchronized(_waitingIgnored) {
        val before = _waitingIgnored.value
        val all = before + more
        _waitingIgnored.value = if (all.size <= WAITING_IGNORED_MAX) {
            all
        } else {
            // Once over the cap, the oldest values are dropped: 601 entries keep the 600 with the
            // highest times.
            all.entries.sortedByDescending { it.value }.take(WAITING_IGNORED_MAX).associate { it.key to it.value }
        }
        // This compares against the keys of [more], not the trimmed result, so a new key that
        // falls outside the 600 kept still counts as new and triggers a publish.
        !before.keys.containsAll(more.keys)
    }

    fun ignoreWaiting(items: Map<String, Long>) {
        // Nothing is published when no item is new, since the stored event would be unchanged.
        if (items.isEmpty() || !mergeIgnored(items)) return
        ignoredPublish?.cancel()
        ignoredPublish = scope.launch {
            delay(1000)
            awaitReads()
            val content = Nip44.encrypt(
                ReadState.seenJson(_waitingIgnored.value),
                keys.conversationKey(keys.pubkeyHex),
            )
            val evt = Event.sign(
                keys, 30078, listOf(listOf("d", WAITING_IGNORED_D)), content,
            )
            val (ok, why) = publish(evt)
            if (!ok) ErrorLog.write("waiting ignored not shared: $why")
        }
    }

    // Keeps the newer settings locally, then publishes the given ones.
    fun publishSettings(s: SyncedSettings) {
        synchronized(_synced) {
            // Only a strictly newer time replaces the local settings, yet the given settings are
            // published even when older.
            if ((_synced.value?.at ?: 0L) < s.at) {
                _synced.value = s
            }
        }
        scope.launch {
            val evt = Event.sign(
                keys, 30078, listOf(listOf("d", SyncedSettings.D_TAG)),
                Nip44.encrypt(s.toJson(), keys.conversationKey(keys.pubkeyHex)),
            )
            publish(evt)
        }
    }

    fun addZh(more: Map<String, String>) {
        synchronized(_zh) {
            _zh.value = _zh.value + more
        }
        // Cancelling the pending job restarts the five-second wait, so a burst of additions leads
        // to one publish.
        zhPublish?.cancel()
        // Debounced: publishes the merged translations five seconds after the last addition.
        zhPublish = scope.launch {
            delay(5_000)
            val out = JSONObject()
            // Starts at 2 to count the braces of the empty JSON object.
            var size = 2
            for (t in TurnNotes.texts(_notes.value)) {
                // Only notes that have a translation are written, so translations for texts no
                // longer in the notes are left out of the event.
                val z = _zh.value[t] ?: continue
                // Each entry is charged its key and value bytes plus 8 for quotes, colon and
                // comma, so a pair of 10 and 20 bytes adds 38.
                size += t.toByteArray().size + z.toByteArray().size + 8
                // Stops at the first entry that would push the estimate past 50,000 bytes; entries
                // after it are dropped even if smaller.
                if (size > 50_000) break
                out.put(t, z)
            }
            publish(
                Event.sign(
                    keys,
                    30078,
                    listOf(listOf("d", TurnNotes.ZH_D_TAG)),
                    Nip44.encrypt(out.toString(), keys.conversationKey(keys.pubkeyHex)),
                ),
            )
        }
    }

    suspend fun publishPerms(p: KagePerms): Pair<Boolean, String> {
        val ev = p.toEvent(keys)
        synchronized(_permEvents) {
            // Replaces any earlier event with the same d tag from the same author.
            _permEvents.value = _permEvents.value.filter { e ->
                !(e.tag("d")?.getOrNull(1) == ev.tag("d")?.getOrNull(1) && e.pubkey == ev.pubkey)
            } + ev
        }
        return publish(ev)
    }

    suspend fun publishAgentPerms(p: KageAgentPerms): Pair<Boolean, String> {
        val ev = p.toEvent(keys)
        synchronized(_permEvents) {
            _permEvents.value = _permEvents.value.filter { e ->
                !(e.tag("d")?.getOrNull(1) == ev.tag("d")?.getOrNull(1) && e.pubkey == ev.pubkey)
            } + ev
        }
        return publish(ev)
    }

    internal fun usageSigners(): Set<String> =
        PlanUsage.signers(Config.KNOWN_NAMES.keys, kageRoles.value, Company.current.office)

    fun proxyTrusted(pubkey: String): Boolean {
        // Keys in LUCAS_KEYS are never trusted this way, even when listed as host agents.
        if (pubkey !in Config.LUCAS_KEYS) {
            if (kageHosts.value.agents?.contains(pubkey) == true) return true
        }
        return false
    }

    fun hiddenByPerms(all: Collection<String>): Set<String> =
        KagePerms.hiddenFor(keys.pubkeyHex, kageRoles.value, _permEvents.value, all)

    fun dmHiddenByPerms(people: List<String>, assistants: Collection<String>): Boolean {
        val hide = hiddenByPerms(assistants)
        // An empty hidden set means nothing is hidden, so the people list is not checked.
        return hide.isNotEmpty() && people.any { it in hide }
    }

    internal fun keepHostBackground(
        ev: Event,
        list: List<PlanUsage.Background>,
    ): List<PlanUsage.Background> {
        val merged = synchronized(hostBackground) {
            // Events with no d tag share the key ending in a bare slash for that host.
            val key = ev.pubkey + "/" + (ev.tag("d")?.getOrNull(1) ?: "")
            // Keeps only the newest report per host and d tag.
            if ((hostBackground[key]?.first ?: Long.MIN_VALUE) <= ev.createdAt) {
                hostBackground[key] = ev.createdAt to list
            }
            PlanUsage.mergedBackground(hostBackground.values.map { it.second })
        }
        synchronized(_planUsage) {
            // When no plan usage has arrived yet, the merged list is only returned and not stored.
            _planUsage.value?.let {
                // Skips the write when nothing changed, so collectors are not woken for an equal
                // value.
                if (it.background != merged) {
                    _planUsage.value = it.copy(background = merged)
                }
            }
        }
        return merged
    }

    private fun removedNow(why: String) {
        // With no callback set, nothing is torn down and the flag stays unset, so a later report
        // can still act.
        val removed = onRemoved ?: return
        // The flag is read and set under the lock, so the removal is acted on and the callback
        // runs at most once even if several messages report it.
        val tell = synchronized(lock) {
            (!removedTold).also {
                if (it) {
                    removedTold = true
                    // Clearing wanted before closing the socket keeps the close from scheduling a
                    // reconnect.
                    wanted = false
                    reconnectJob?.cancel()
                    ws?.cancel()
                    ws = null
                }
            }
        }
        if (!tell) return
        _status.value = RelayStatus.NOT_MEMBER
        ErrorLog.write("relay: removed from the company, not reconnecting ($why)")
        removed()
    }

    val owedCatchUpFrom: Long
        get() = catchUpFrom

    fun start() {
        synchronized(lock) {
            wanted = true
            // Opens only when no socket exists, so repeated calls do not stack connections.
            if (ws == null) open()
        }
    }

    fun reconnectNow() {
        synchronized(lock) {
            wanted = true
            // Resets the backoff count so the next failure waits as if it were the first.
            attempt = 0
            reconnectJob?.cancel()
            ws?.cancel()
            ws = null
            open()
        }
    }

    internal fun open() {
        _status.value = RelayStatus.CONNECTING
        // The previous AUTH id is cleared, so an OK for an earlier socket's AUTH is never taken as
        // this connection's authentication.
        authEventId = null
        ws = http.newWebSocket(Request.Builder().url(Config.RELAY_WS).build(), Listener())
    }

    private fun dropped(socket: WebSocket, why: String) {
        synchronized(lock) {
            // Callbacks from a socket that has already been replaced are ignored, so a late
            // failure on an old socket cannot clear the current connection or schedule a second
            // reconnect.
            if (socket !== ws) return
            ws = null
            // A NOT_MEMBER status survives the drop, so the membership problem is still reported
            // after the socket closes.
            if (_status.value != RelayStatus.NOT_MEMBER) {
                _status.value = RelayStatus.DISCONNECTED
            }
            _detail.value = why
            ErrorLog.write("relay connection dropped: $why")
            // Waiters on unacknowledged publishes are failed here, so none of them waits forever
            // for an OK that cannot arrive on this socket.
            pending.values.forEach { it.complete(false to Failure.DROPPED) }
            pending.clear()
            if (!wanted) return
            // Exponential backoff: 1s, 2s, 4s ... capped at 30s.
            val wait = (1000L shl attempt.coerceAtMost(5)).coerceAtMost(30000L)
            attempt++
            reconnectJob = scope.launch {
                delay(wait)
                synchronized(lock) {
                    // This is re-checked under the lock because the connection may have been
                    // stopped or reopened during the delay. Without the check, a second socket
                    // could be opened.
                    if (wanted && ws == null) open()
                }
            }
        }
    }

    private fun handle(socket: WebSocket, a: JSONArray) {
        when (a.optString(0)) {
            "NOTICE" -> _detail.value = a.optString(1)
            "OK" -> {
                val id = a.getString(1)
                val ok = a.optBoolean(2)
                val msg = a.optString(3)
                // An OK for the AUTH event decides the connection state; any other OK answers a
                // pending publish.
                if (id == authEventId) {
                    if (ok) {
                        // Backoff restarts only after a successful AUTH, not merely after the
                        // socket opens.
                        attempt = 0
                        synchronized(lock) { notMemberAuths = 0 }
                        _status.value = RelayStatus.CONNECTED
                        _detail.value = ""
                        connects++
                        if (connects > 1) {
                            // The first successful AUTH is the initial connect, so connects = 3
                            // logs reconnect #2.
                            ErrorLog.write("relay reconnected #${connects - 1}" + (if (foreground) "" else " (background)"))
                        }
                        subscribe(socket)
                        onAuthed?.invoke()
                    } else {
                        _status.value = RelayStatus.NOT_MEMBER
                        ErrorLog.write("relay AUTH rejected: $msg")
                        _detail.value = msg
                        // Rejections are counted only when a removal callback exists. A single
                        // "not a relay member" reply needs a second one before removedNow runs.
                        if (onRemoved != null && msg.contains(NOT_RELAY_MEMBER)) {
                            val twice = synchronized(lock) {
                                notMemberAuths++
                                notMemberAuths >= REMOVED_AFTER
                            }
                            if (twice) removedNow("AUTH refused twice")
                        }
                    }
                } else {
                    pending.remove(id)?.complete(ok to msg)
                }
            }
            "AUTH" -> {
                // NIP-42 authentication event answering the relay's challenge.
                val ev = Event.sign(
                    keys, 22242,
                    listOf(listOf("relay", Config.RELAY_WS), listOf("challenge", a.getString(1))),
                    ""
                )
                // The id is kept so the relay's OK for this AUTH can be recognised in the OK
                // branch.
                authEventId = ev.id
                _status.value = RelayStatus.AUTHING
                socket.send("[\"AUTH\"," + ev.toJson() + "]")
            }
            "EOSE" -> {
                val sub = a.getString(1)
                bulkDone(socket, sub)
                if (sub == "readstate") readsLoaded = true
                if (sub == "nip43") nip43Live = true
                if (sub.startsWith("prof")) {
                    socket.send("[\"CLOSE\"," + Event.q(sub) + "]")
                }
                // A page of older messages ends with EOSE. The sub is closed and the chat's
                // refusal count is reset before another page may load.
                if (sub == olderSub) {
                    socket.send("[\"CLOSE\"," + Event.q(sub) + "]")
                    olderPageDone()
                    olderRefused.remove(olderChat)
                    olderLoading = false
                }
                // These one-shot subs are closed at EOSE. "usage" stays open only while in the
                // foreground.
                if (sub == SUB_AROUND) socket.send("[\"CLOSE\",\"$SUB_AROUND\"]")
                if (sub == SUB_USAGE && !foreground) socket.send("[\"CLOSE\",\"$SUB_USAGE\"]")
                if (sub == "dmrx") dmRxLoadedOnce = true
                if (sub.startsWith("srch")) {
                    socket.send("[\"CLOSE\"," + Event.q(sub) + "]")
                    searches[sub]?.second?.complete(Unit)
                }
                if (sub == SUB_MSGS) {
                    historyLoaded = true
                    watchReactions(socket)
                    startCatchUp(socket)
                }
                if (sub == catchUpSub) catchUpPageDone(socket)
                if (sub == SUB_MY_CHANNELS) {
                    myChannelsLoaded = true
                    requestChannelMeta(socket)
                }
                // remove() is true only if this sub was still waiting. chatsKnown runs once, when
                // the last awaited metadata sub finishes.
                if (metaWaiting.remove(sub) && metaWaiting.isEmpty()) chatsKnown(socket)
                retries.remove(sub)
                if (sub == SUB_DM_MSGS) {
                    dmsLoadedOnce = true
                    fillEmptyChats(socket)
                    loadWaiting()
                }
                // histGot is reported at this point, then the next empty chat is fetched, so chats
                // are filled one at a time.
                if (sub == histSub) {
                    histDone(zhEn("伺服器回 $histGot 条", "Server returned $histGot messages"))
                    socket.send("[\"CLOSE\"," + Event.q(sub) + "]")
                    nextEmptyChat(socket)
                }
            }
            "EVENT" -> {
                val sub = a.getString(1)
                // Records when the bulk subscription last delivered an event.
                if (sub == bulkOut) bulkOutAt = System.currentTimeMillis()
                onEvent(socket, sub, Event.parse(a.getJSONObject(2)))
            }
            "CLOSED" -> {
                val sub = a.getString(1)
                val msg = a.optString(2)
                // When retryLater declines, for example because retries are used up, handling
                // falls through and the close is treated as final.
                if (msg.startsWith("rate-limited") && retryLater(socket, sub, msg)) return
                // Transient closes are retried only for subs listed in RETRY_ON_ERROR or whose
                // name starts with "prof".
                if ((sub in RETRY_ON_ERROR || sub.startsWith("prof")) && msg in TRANSIENT_CLOSED &&
                    retryLater(socket, sub, msg)
                ) return
                bulkDone(socket, sub)
                // This check must come before the complete() below. Afterwards the deferred is
                // always completed, and a refusal could no longer be told apart from a finished
                // search.
                if (searches[sub]?.second?.isCompleted == false) {
                    refused.add(sub)
                    if (msg == NOT_A_MEMBER) refusedNotMember.add(sub)
                }
                searches[sub]?.second?.complete(Unit)
                if (sub == olderSub && olderLoading) {
                    olderLoading = false
                    olderPageRefused(msg)
                }
                if (sub == catchUpSub) nextCatchUpChats(socket)
                // && binds tighter than ||, so "mychans" always triggers chatsKnown. The
                // metaWaiting removal runs only for other subs.
                if (sub == SUB_MY_CHANNELS || metaWaiting.remove(sub) && metaWaiting.isEmpty()) chatsKnown(socket)
                if (sub == histSub) {
                    histDone(zhEn("伺服器拒绝：$msg", "Server refused: $msg"))
                    nextEmptyChat(socket)
                }
                if (sub == SUB_DM_MSGS) {
                    _dmLoadNote.value = zhEn("私聊载入被拒：$msg", "Loading DMs refused: $msg")
                    ErrorLog.write("dm messages closed: $msg")
                    fillEmptyChats(socket)
                }
                if (sub == SUB_MSGS) {
                    // With no channel configured, a close of "msgs" is treated like its EOSE, so
                    // reactions and catch-up still start.
                    if (Config.CHANNEL.isEmpty()) {
                        historyLoaded = true
                        watchReactions(socket)
                        startCatchUp(socket)
                    } else if (msg.startsWith("restricted:")) {
                        _status.value = RelayStatus.NOT_MEMBER
                        _detail.value = msg
                    } else {
                        ErrorLog.write("team messages closed: $msg")
                        // The socket is closed first and then passed to dropped. This goes through
                        // the normal drop path, which fails pending publishes and schedules a
                        // reconnect if the connection is still wanted.
                        socket.close(1000, null)
                        dropped(socket, zhEn("主频道订阅被关：$msg", "Main channel subscription closed: $msg"))
                    }
                }
            }
            else -> {}
        }
    }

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
        if (catchUpFrom == 0L && lastSeenAt > 0) catchUpFrom = lastSeenAt - CATCH_UP_SLACK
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
        req(s, SUB_MSGS, msgs)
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
                s, SUB_MAIN_META, JSONObject()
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
                    turnsHeardAt - TURNS_SLACK))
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
        req(s, SUB_MY_CHANNELS, mine)

        val mnotes = JSONObject()
            .put("kinds", JSONArray().put(44100).put(44101))
            .put("#p", JSONArray().put(keys.pubkeyHex))
            .put("since", System.currentTimeMillis() / 1000 - 5)
        req(s, SUB_MEMBER_NOTICES, mnotes)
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
                req(s, SUB_MY_CHANNELS, mine)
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
            lastSeenAt > 0 -> lastSeenAt - CATCH_UP_SLACK
            else -> return
        }
        catchUpSavedAt = System.currentTimeMillis() / 1000
        catchUpStore?.save(from)
    }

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
            .put("limit", CATCH_UP_LIMIT)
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
        if (catchUpGot < CATCH_UP_LIMIT) nextCatchUpChats(s)
        else if (catchUpPages >= CATCH_UP_MAX_PAGES) {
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
            .put("kinds", JSONArray().put(Edits.KIND))
            .put("#h", JSONArray().put(Config.CHANNEL))
            .put("since", sev).put("limit", 500)
        req(s, "edits", main)
        val chats = chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList())
        if (chats.isEmpty()) return
        // Builds one filter per chat group, comma-joined, so a single request carries all groups.
        val f = chats.joinToString(",") {
            "{\"kinds\":[${Edits.KIND}],\"since\":$sev,\"limit\":500,\"#h\":[${it.joinToString(",") { h -> "\"$h\"" }}]}"
        }
        req(s, "dmedits", f)
    }

    /** Publishes a signed refresh request (kind 30078, d-tag REFRESH_D_TAG); returns the relay's OK flag. */
    suspend fun requestUsageRefresh(): Boolean = publish(
        Event.sign(
            keys, 30078, listOf(listOf("d", PlanUsage.REFRESH_D_TAG)),
            (System.currentTimeMillis() / 1000).toString(),
        )
    ).first

    /** Requests the next page of older history for [chat], up to 100 events before the oldest one held. */
    fun loadOlder(chat: String = Config.CHANNEL) {
        val s = ws ?: return
        if (olderLoading || chat in _olderFailedIn.value) return
        val oldest = if (chat == Config.CHANNEL) {
            // The channel is walked only after its initial history has loaded, otherwise the
            // oldest held event would be a recent one and pages would overlap.
            if (_noMoreOlder.value || !historyLoaded) return
            olderFrom(_messages.value, System.currentTimeMillis() / 1000)
        } else {
            if (chat in _noMoreOlderIn.value) return
            olderFrom(_dmMessages.value[chat] ?: emptyList(), System.currentTimeMillis() / 1000)
        }
        olderLoading = true
        olderGot = 0
        olderOldest = Long.MAX_VALUE
        olderChat = chat
        // The cursor wins when it is older than what is held, so a page that delivered nothing new
        // still lets the next call reach further back.
        olderUntil = minOf(oldest, olderCursor[chat] ?: oldest)
        val f = JSONObject().put("kinds", JSONArray().put(9)).put("#h", JSONArray().put(chat))
            .put("until", olderUntil).put("limit", OLDER_LIMIT)
        // Each page gets a fresh sub id so late events from an earlier page can be told apart from
        // the one in flight.
        olderSub = "older${++olderSeq}"
        req(s, olderSub, f)
    }

    /** Oldest created_at among [held], or just after [nowSec] when nothing is held. */
    internal fun olderFrom(held: List<Event>, nowSec: Long): Long =
        held.minOfOrNull { it.createdAt } ?: (nowSec + 1)

    private fun olderPageDone() {
        // A page counts as empty when no event lies strictly before its until, e.g. until 1000 and
        // oldest seen 1000. A full page of 100 all at that second still moves the cursor to 999 so
        // the walk cannot loop on one timestamp.
        val noneBefore = olderOldest >= olderUntil
        // A page with no events, or with none before its until and fewer than 100, ends the
        // history of that chat; the end flag is kept per chat.
        if (olderGot != 0 && (!noneBefore || olderGot >= OLDER_LIMIT)) {
            olderCursor[olderChat] = if (noneBefore) olderUntil - 1 else olderOldest
        } else if (olderChat == Config.CHANNEL) {
            _noMoreOlder.value = true
        } else {
            _noMoreOlderIn.value = _noMoreOlderIn.value + olderChat
        }
    }

    private fun olderPageRefused(msg: String) {
        // merge returns the new count, so the third refusal of the same chat marks it failed;
        // earlier refusals leave it retryable.
        val n = olderRefused.merge(olderChat, 1, Int::plus) ?: 1
        if (n < OLDER_REFUSALS) return
        ErrorLog.write("older history refused $n times in $olderChat: $msg")
        _olderFailedIn.value = _olderFailedIn.value + olderChat
    }

    /**
     * Clears the refusal count and failed mark so loadOlder asks for this chat again.
     */
    fun retryOlder(chat: String = Config.CHANNEL) {
        olderRefused.remove(chat)
        _olderFailedIn.value = _olderFailedIn.value - chat
    }

    /** Loads the history of [chat] around [at], plus the events [id] and [also]. */
    fun loadAround(chat: String, at: Long, id: String, also: Collection<String> = emptyList()) {
        val s = ws ?: return
        val f = listOf(
            JSONObject().put("kinds", JSONArray().put(9)).put("#h", JSONArray().put(chat))
                .put("since", at - 600).put("limit", 1000),
            JSONObject().put("kinds", JSONArray().put(9)).put("#h", JSONArray().put(chat))
                .put("until", at + 3600).put("limit", 60),
            JSONObject().put("ids", JSONArray((listOf(id) + also).distinct()))
                .put("#h", JSONArray().put(chat)),
        ).joinToString(",")
        req(s, SUB_AROUND, f)
    }

    fun loadAround(ev: Event) {
        loadAround(ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL, ev.createdAt, ev.id, Threads.jumpIds(ev))
    }

    /** Searches [chats] (or the channel plus every chat group) in groups of 20,
     *  collecting hits until EOSE or 8s. Hits come newest-first. */
    suspend fun search(query: String, chats: List<String>? = null): List<Event> {
        val s = ws ?: return emptyList()
        val sub = "srch${searchSub++}"
        val hits: MutableList<Event> = ArrayList()
        val eose = CompletableDeferred<Unit>()
        searches[sub] = hits to eose
        // Given chats go in filters of 20; otherwise the channel gets its own filter and the other
        // chats are grouped by chatGroups.
        val groups = chats?.chunked(20)
            ?: (listOf(listOf(Config.CHANNEL)) + chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList(), maxFilters = 9))
        req(s, sub, groups.joinToString(",") {
            JSONObject().put("kinds", JSONArray().put(9))
                .put("search", query).put("#h", JSONArray(it)).put("limit", 30).toString()
        })
        // The timeout does not fail the search; whatever hits arrived within 8 seconds are
        // returned.
        withTimeoutOrNull(8_000L) { eose.await() }
        searches.remove(sub)
        // Hits are copied under their own lock because they are appended from the socket side.
        return synchronized(hits) { hits.toList() }.sortedByDescending { it.createdAt }
    }

    /** Whether the relay holds event [id] in [chat]; null when there is no answer,
     *  false when refused for not being a member. */
    suspend fun hasEvent(id: String, chat: String): Boolean? {
        val s = ws ?: return null
        val sub = "srch${searchSub++}"
        val hits: MutableList<Event> = ArrayList()
        val eose = CompletableDeferred<Unit>()
        searches[sub] = hits to eose
        req(s, sub, JSONObject().put("ids", JSONArray().put(id)).put("kinds", JSONArray().put(9)).put("#h", JSONArray().put(chat)).toString())
        val answered = withTimeoutOrNull(8_000L) { eose.await() } != null
        searches.remove(sub)
        // Both sets are cleared for this sub whether or not it was answered, so entries never pile
        // up.
        val refusedNow = refused.remove(sub); val deniedNow = refusedNotMember.remove(sub)
        if (!answered)
            return null
        // A refusal counts as a definite no only when it was for not being a member; any other
        // refusal is unknown.
        if (refusedNow) return if (deniedNow) false else null
        return synchronized(hits) { hits.any { it.id == id } }
    }

    /** Pages back through search results, keeping the events that pass [keep], until a page
     *  brings nothing new. Null when there is no socket, the wait times out or the sub is refused. */
    private suspend fun allPages(
        filter: () -> JSONObject, from: Long, keep: (Event) -> Boolean
    ): List<Event>? {
        val seen = HashSet<String>()
        val kept = ArrayList<Event>()
        var until: Long? = null
        while (true) {
            val socket = ws ?: return null
            val sub = "srch${searchSub++}"
            val acc = mutableListOf<Event>()
            val done = CompletableDeferred<Unit>()
            searches[sub] = acc to done
            val f = filter().put("since", from).put("limit", PAGE)
            until?.let { f.put("until", it) }
            bigSearches.add(sub)
            req(socket, sub, f.toString())
            // Waits up to 30 seconds for the relay to finish this page.
            val answered = withTimeoutOrNull(30_000) { done.await() } != null
            // Unregistered before reading results so late messages for this sub are no longer
            // collected.
            searches.remove(sub)
            bigSearches.remove(sub)
            if (!answered || refused.remove(sub)) return null
            // Copied under the list's lock, since events may still be appended to it from the
            // socket side.
            val page = synchronized(acc) { acc.toList() }
            // A relay can send the same event on adjacent pages when timestamps tie at the
            // boundary, so paging stops only when nothing unseen arrives.
            val fresh = page.filter { seen.add(it.id) }
            if (fresh.isEmpty()) break
            kept += fresh.filter(keep)
            // Next page asks for events at or before the oldest seen; ids already seen are
            // dropped, so a page of only repeats ends the loop.
            until = page.minOf { it.createdAt }
        }
        return kept
    }

    /**
     * Runs at most once until a failed pass clears waitingAsked.
     */
    private fun loadWaiting() {
        if (waitingAsked) return
        waitingAsked = true
        scope.launch {
            // Taken before asking, so the next pass starts from here
            val startedAt = System.currentTimeMillis() / 1000
            val from = waitingFrom
            val me = Config.LUCAS_KEYS + keys.pubkeyHex

            // Asked by someone other than the own keys
            fun asked(e: Event) = e.pubkey !in me && Waiting.looksAsked(e)

            // A null from allPages means the pass was not seen to its end: the pass is
            // dropped and waitingFrom is not advanced.
            val named = allPages({ baseFilter().put("#p", JSONArray(Config.LUCAS_KEYS.toList())) }, from, ::asked) ?: return@launch failedWaiting("named")

            // DM chats that are not channels, asked in chunks of 20
            val inDms = mutableListOf<Event>()
            // DM chats that are also channels are removed so channel chats are not asked twice.
            for (chats in (_dms.value.keys - _channels.value.keys).chunked(20)) {
                inDms += allPages({ baseFilter().put("#h", JSONArray(chats)) },
                    from, ::asked) ?: return@launch failedWaiting("dms")
            }

            val his = allPages({ baseFilter().put("authors", JSONArray(me.toList())) },
                from, Waiting::looksAnswered) ?: return@launch failedWaiting("his")

            // Merging with the earlier history and deduplicating by id lets the hour of overlap
            // between passes repeat events harmlessly.
            val known = (_waitingHistory.value + named + inDms + his).distinctBy { it.id }

            val open = Waiting.ofChats(emptyList(), emptyMap(), known,
                _channels.value.keys, _dms.value, me)

            // Events referencing the open notes or their thread roots
            val voids = open.flatMap { listOfNotNull(it.id, threadRoot(it)) }.distinct().chunked(20).flatMap { ids ->
                allPages({ baseFilter().put("#e", JSONArray(ids)) },
                    1793635200L, Waiting::isVoidLine) ?: return@launch failedWaiting("voids")
            }
            // Events quoting the open notes
            val proxies = open.map { it.id }.chunked(20).flatMap { ids ->
                allPages({ baseFilter().put("#q", JSONArray(ids)) },
                    1793635200L, Choices::isProxy) ?: return@launch failedWaiting("proxies")
            }

            // Set only after every step has returned, so a failed pass leaves the earlier history
            // untouched.
            _waitingHistory.value =
                (known + voids + proxies)
                    .distinctBy { it.id }
            _waitingLoaded.value = true
            // One hour of overlap with the next pass
            waitingFrom = startedAt - 60 * 60
        }
    }

    // kinds:9 base filter
    private fun baseFilter() = JSONObject().put("kinds", JSONArray().put(9))

    // Logs the failed step and, while the same socket stays open and nothing has loaded
    // yet, retries the whole pass after waitingRetryMs.
    private fun failedWaiting(step: String) {
        ErrorLog.write("waiting history: $step not loaded")
        // Captured so a retry only runs for the socket that was open when the step failed; with no
        // socket there is nothing to retry on.
        val socket = synchronized(lock) { ws } ?: return
        scope.launch {
            delay(waitingRetryMs)
            // A reconnect swaps ws, and a pass that already finished sets _waitingLoaded, so
            // either case drops this retry.
            if (synchronized(lock) { ws } !== socket || _waitingLoaded.value) return@launch

            // Cleared only here, since loadWaiting returns early while waitingAsked is set.
            waitingAsked = false
            loadWaiting()
        }
    }

    private fun requestProfiles(socket: WebSocket, pubkeys: Collection<String>) {
        // HashSet.add is false for keys already present, so each pubkey is requested at most once
        // per client, even when asked twice or in the same call.
        synchronized(requestedProfiles) { pubkeys.filter { requestedProfiles.add(it) } }
            .chunked(20).forEach { chunk ->
                val f = JSONObject()
                    .put("kinds", JSONArray().put(0))
                    .put("authors", JSONArray(chunk))
                // profileSub only grows, so every profile request gets its own subscription id.
                req(socket, "prof${profileSub++}", f)
            }
    }

    // Asks the relay for its archive event, if the socket is still the current one.
    private fun askArchived(socket: WebSocket) {
        scope.launch {
            // The pubkey is cached only on success, so a failed read is retried on the next ask.
            val self = relaySelf ?: readRelaySelf()?.also { relaySelf = it } ?: return@launch
            // The NIP-11 fetch may outlast the socket, so a request is dropped if the socket has
            // since been replaced.
            if (synchronized(lock) { ws } != socket) return@launch
            req(
                socket, SUB_ARCHIVED, JSONObject()
                    .put("kinds", JSONArray().put(KIND_ARCHIVED))
                    .put("authors", JSONArray().put(self))
                    .put("limit", 1)
            )
        }
    }

    // Asks the relay for its join/leave events, if the socket is still the current one.
    private fun askJoins(socket: WebSocket) {
        scope.launch {
            val self = relaySelf ?: readRelaySelf()?.also { relaySelf = it } ?: return@launch
            // The NIP-11 fetch may outlast the socket, so a request is dropped if the socket has
            // since been replaced.
            if (synchronized(lock) { ws } != socket) return@launch
            req(
                socket, "nip43", JSONObject()
                    .put("kinds", JSONArray().put(8000).put(8001))
                    .put("authors", JSONArray().put(self))
                    .put("limit", 500)
            )
        }
    }

    // Reads the relay's own pubkey from its NIP-11 document; null unless it is 64 hex chars.
    private fun readRelaySelf(): String? = try {
        val req = Request.Builder().url(Config.RELAY_HTTP)
            .header("Accept", "application/nostr+json").build()
        // Lowercasing comes before the regex, so an uppercase hex key is still accepted.
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) null
            else JSONObject(r.body?.string() ?: "").optString("self")
        }?.lowercase(Locale.ROOT)?.takeIf { Regex("[0-9a-f]{64}").matches(it) }
    } catch (e: Exception) {
        ErrorLog.write("relay NIP-11 self not read", e)
        null
    }

    // An archive event is trusted only if the relay itself signed it and marked it with a "-" tag.
    private fun trustedArchive(ev: Event): Boolean {
        // Every archive is rejected until the relay's pubkey has been read.
        val self = relaySelf ?: return false
        // The signature is checked last, so verification runs only for events that pass the
        // cheaper checks.
        return ev.pubkey == self && ev.tags.any { it == listOf("-") } && Event.verified(ev)
    }

    // Routes one incoming relay event by kind into the matching state.
    private fun onEvent(socket: WebSocket, sub: String, raw: Event) {
        if (!foreground) heardInBackground.merge(raw.kind, 1, Int::plus)
        if (sub == SUB_USAGE) {
            // Clamps to the local clock, so an event stamped in the future cannot push the
            // heard-at mark ahead of now. The mark only moves forward.
            usageHeardAt = maxOf(usageHeardAt, minOf(raw.createdAt, System.currentTimeMillis() / 1000))
        }
        if (raw.kind == 9 && (sub == SUB_MSGS || sub == SUB_DM_MSGS || sub == catchUpSub)) {
            // Same clamp for chat lines. lastSeenAt is the newest message time heard on the live,
            // DM or catch-up subscriptions.
            lastSeenAt = maxOf(lastSeenAt, minOf(raw.createdAt, System.currentTimeMillis() / 1000))
            // Saves the catch-up point at most about once a minute, however fast messages arrive.
            if (System.currentTimeMillis() / 1000 - catchUpSavedAt >= CATCH_UP_SAVE_EVERY) saveCatchUp()
            if (sub == catchUpSub) {
                catchUpGot++
                catchUpOldest = minOf(catchUpOldest, raw.createdAt)
            }
        }
        // Events on the "kagehost" subscription only fire the callback and are never routed by
        // kind. The counters above still run first.
        if (sub == "kagehost") {
            onKageHostStatus?.invoke()
            return
        }
        // Counts older-page results before the hidden-agent filter, so the page size includes
        // lines that are dropped below.
        if (raw.kind == 9 && sub == olderSub) {
            olderGot++
            olderOldest = minOf(olderOldest, raw.createdAt)
        }
        // Hidden agents are dropped here, after the subscription counters but before any state is
        // touched.
        if (raw.pubkey in Config.HIDDEN_AGENTS) return
        // A kind-9 line is shown with its newest known edit applied. The edit is looked up by the
        // line's own id.
        val ev = if (raw.kind == 9) Edits.apply(raw, _edits.value[raw.id]) else raw
        when (ev.kind) {
            0 -> {
                // An auth tag needs exactly four fields for the pubkey to be marked as an agent.
                // The set only grows.
                if (ev.tags.any { it.size == 4 && it[0] == "auth" } && ev.pubkey !in _agentProfiles.value) {
                    _agentProfiles.update { it + ev.pubkey }
                }
                ev.tags.firstOrNull { it.size == 4 && it[0] == "auth" }?.get(1)?.lowercase()?.let { owner ->
                    if (_agentOwners.value[ev.pubkey] != owner) {
                        _agentOwners.update { it + (ev.pubkey to owner) }
                    }
                }
                // This check accepts an auth tag of any length, unlike the two above. Only the
                // newest profile time per agent is kept.
                if (ev.tags.firstOrNull { it.firstOrNull() == "auth" }?.getOrNull(1) == Config.LUCAS) {
                    synchronized(_owned) {
                        if ((_owned.value[ev.pubkey] ?: 0L) < ev.createdAt) {
                            _owned.value = _owned.value + (ev.pubkey to ev.createdAt)
                        }
                    }
                }
                val prev = _profiles.value[ev.pubkey]
                // Profiles are later-wins. An older or equal createdAt is ignored, and so is
                // content that is not valid JSON.
                if (prev != null && prev.createdAt >= ev.createdAt) return
                val o = try { JSONObject(ev.content) } catch (e: Exception) { return }
                // Falls back from display_name to name, and turns a blank result into null.
                val name = o.optString("display_name").ifBlank { o.optString("name") }.ifBlank { null }
                val pic = o.optString("picture").ifBlank { null }
                _profiles.value = _profiles.value +
                    (ev.pubkey to Profile(name, pic, ev.createdAt, o.optString("about").ifBlank { null }))
            }
            5 -> {
                // Every delete is recorded, whoever signed it. Only this account's own deletes go
                // on to prune state and stop turns.
                _deleted.update { it + ev.tagValues("e") }
                if (ev.pubkey == keys.pubkeyHex) {
                    dropDeleted(ev.tagValues("e").toSet())
                    synchronized(deletedTurns) {
                        ev.tagValues("e").forEach { deletedTurns.add(it, ev.createdAt) }
                    }
                    stopDeletedTurns(System.currentTimeMillis() / 1000)
                }
            }
            7 -> {
                // The last "e" tag is taken as the reacted-to event. A reaction with no "e" tag is
                // ignored.
                val target = ev.tagValues("e").lastOrNull() ?: return
                _reactions.update {
                    it + (ev.id to Reaction(ev.id, target, ev.pubkey, ev.content, ev.createdAt))
                }
                // Only 👀 / 💬 from someone other than the owner or this account count as "seen".
                if ((ev.content == "👀" || ev.content == "💬") &&
                    ev.pubkey != Config.LUCAS && ev.pubkey != keys.pubkeyHex
                ) {
                    synchronized(_seenLedger) {
                        val cur = _seenLedger.value
                        // Only a new reactor changes the ledger, so repeats cause no save.
                        if (ev.pubkey !in (cur[target] ?: emptySet())) {
                            // Keeps only the last 200 targets in map order. A map of 201 entries
                            // loses its first one.
                            val next = (cur + (target to ((cur[target] ?: emptySet()) + ev.pubkey)))
                                .entries.toList().takeLast(200)
                                .associate { it.key to it.value }
                            _seenLedger.value = next
                            seenStore?.save(next)
                        }
                    }
                }
            }
            9 -> {
                // Lines on the history subscription are counted before any filtering.
                if (sub == histSub) histGot++
                if (Waiting.isVoidLine(ev.content)) {
                    // Void lines are kept apart, deduplicated by id, and never reach the timeline
                    // or the search results.
                    synchronized(_voids) {
                        if (_voids.value.none { it.id == ev.id }) _voids.value = _voids.value + ev
                    }
                    return
                }
                // While a search is open on this subscription, lines go only to its result list.
                searches[sub]?.let { (found) ->
                    synchronized(found) { found.add(ev) }
                    return
                }
                val h = ev.tag("h")?.getOrNull(1)
                // Lines for a known DM or a side channel are routed away. Anything else not in the
                // main channel is dropped.
                if (h != null && (h in _dms.value || h in _channels.value)) {
                    onDmMessage(socket, h, ev)
                    return
                }
                if (h != Config.CHANNEL) return
                // Hides this account's own lines that a delete has already removed, even when they
                // are delivered again.
                if (ev.pubkey == keys.pubkeyHex && ev.id in _deleted.value) return
                var added = false
                synchronized(_messages) {
                    val cur = _messages.value
                    if (cur.none { it.id == ev.id }) {
                        // Keeps the timeline in createdAt order. With a stable sort, lines with
                        // equal times stay in arrival order.
                        _messages.value = (cur + ev).sortedBy { it.createdAt }
                        added = true
                    }
                }
                // A duplicate delivery stops here, so it never triggers profile requests or
                // notifications again.
                if (!added) return
                requestProfiles(socket, listOf(ev.pubkey) + ev.tagValues("p"))
                if (historyLoaded) watchReactions(socket)
                if (ev.pubkey != keys.pubkeyHex) onNewMessage?.invoke(ev)
            }
            8000, 8001 -> {
                // Membership changes are applied only from archive-trusted signers, and only when
                // they carry a "p" tag.
                if (!trustedArchive(ev)) return
                val pk = ev.tag("p")?.getOrNull(1) ?: return
                onMembership(pk, ev.kind == 8001, ev.createdAt)
            }
            KIND_ARCHIVED -> if (trustedArchive(ev)) {
                synchronized(_archived) {
                    // Later-wins, and ties replace. The whole set is swapped for the event's "p"
                    // tags.
                    if (ev.createdAt >= archivedAt) {
                        archivedAt = ev.createdAt
                        _archived.value = ev.tagValues("p").toSet()
                        try {
                            archiveStore?.save(archivedAt, _archived.value)
                        } catch (e: Exception) {
                            // a failed cache write leaves the in-memory state as it is
                        }
                    }
                }
            }
            20002 -> if (ev.pubkey != keys.pubkeyHex) {
                val now = System.currentTimeMillis()
                synchronized(_typing) {
                    // Throttles typing updates to one per pubkey every 3 s, stamped with the local
                    // clock.
                    if (now - (_typing.value[ev.pubkey] ?: 0L) >= TYPING_EVERY_MS) {
                        _typing.value = _typing.value + (ev.pubkey to now)
                    }
                }
            }
            LiveState.KIND -> onLive(ev)
            30078 -> {
                // Permission events replace any copy with the same id and are added at the end of
                // the list.
                if (ev.tag("t")?.getOrNull(1).let { it == "kage-perms" || it == "kage-agentperm" }) {
                    synchronized(_permEvents) {
                        _permEvents.value = _permEvents.value.filter { it.id != ev.id } + ev
                    }
                    return
                }
                // Usage d-tags that must come from the PC are dropped unless the signer is one of
                // the usage signers.
                if (ev.tag("d")?.getOrNull(1) in PlanUsage.FROM_THE_PC &&
                    !PlanUsage.fromThePc(ev, usageSigners())
                ) return
                val usageJson = if (ev.tag("d")?.getOrNull(1) in PlanUsage.USAGE_D_TAGS) {
                    // Usage blobs may be NIP-44 encrypted to the sender. If the content cannot be
                    // read, the event is dropped.
                    PlanUsage.content(ev.content) { Nip44.decrypt(it, keys.conversationKey(ev.pubkey)) } ?: return
                } else {
                    ev.content
                }
                if (ev.tag("d")?.getOrNull(1) == PlanUsage.STATUS_D_TAG) {
                    val o = try { JSONObject(usageJson) } catch (e: Exception) { return }
                    // Uses the blob's own "at" when present, and the event time otherwise. A newer
                    // problem replaces an older one.
                    val at = o.optLong("at", ev.createdAt)
                    if ((_usageProblem.value?.second ?: 0L) < at) {
                        _usageProblem.value =
                            o.optString("reason").ifBlank { zhEn("电脑读额度失败", "The PC couldn't read the usage") } to at
                    }
                    return
                }
                if (ev.tag("d")?.getOrNull(1) == PlanUsage.KAGE_D_TAG) {
                    // A stale host report is recorded as a problem and not used as usage.
                    PlanUsage.staleReason(usageJson)?.let { why ->
                        synchronized(_kageUsageProblem) {
                            if ((_kageUsageProblem.value?.second ?: 0L) < ev.createdAt) {
                                _kageUsageProblem.value = why to ev.createdAt
                            }
                        }
                        return
                    }
                    // Host usage needs updatedAt above zero, and a newer update replaces an older
                    // one.
                    val u = PlanUsage.parse(usageJson)?.takeIf { it.updatedAt > 0L } ?: return
                    synchronized(_kageUsage) {
                        if ((_kageUsage.value?.updatedAt ?: 0L) < u.updatedAt) _kageUsage.value = u
                    }
                    if (PlanUsage.hasBackground(usageJson)) keepHostBackground(ev, u.background)
                    return
                }
                if (ev.tag("d")?.getOrNull(1) == PlanUsage.D_TAG) {
                    val parsed = PlanUsage.parse(usageJson) ?: return
                    val u = parsed.copy(background = keepHostBackground(ev, parsed.background))
                    val cur = _planUsage.value?.updatedAt ?: 0L
                    // Newer updatedAt wins. On a tie, the later event wins, e.g. updatedAt 100
                    // with createdAt 5 then 7 keeps the second.
                    if (cur < u.updatedAt || cur == u.updatedAt && planUsageEventAt < ev.createdAt) {
                        planUsageEventAt = ev.createdAt
                        // Stamps the week-change time only when the weekly pct really differs.
                        if (_planUsage.value?.week?.pct != u.week?.pct) _weekChangedAt.value = u.updatedAt
                        _planUsage.value = u
                    }
                    return
                }
                if (ev.tag("d")?.getOrNull(1) == TurnNotes.D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(ev.pubkey))
                    } catch (e: Exception) {
                        return
                    }
                    val (at, list) = TurnNotes.parse(plain) ?: return
                    synchronized(_notes) {
                        // A newer bundle replaces the whole list. Equal or older bundles are
                        // ignored.
                        if (at > _notesAt.value) {
                            _notes.value = list
                            _notesAt.value = at
                        }
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == TurnNotes.ZH_D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val o = try { JSONObject(plain) } catch (e: Exception) { return }
                    val got = o.keys().asSequence().associateWith { o.optString(it) }.filterValues { it.isNotBlank() }
                    // Existing translations win on a key clash, because the right side of the plus
                    // takes precedence.
                    synchronized(_zh) { _zh.value = got + _zh.value }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && WinTasks.isPartTag(ev.tag("d")?.getOrNull(1))) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val tagHost = WinTasks.tagHost(ev.tag("d")?.getOrNull(1) ?: "")
                    // One joiner per host collects the parts. add returns null until a full set is
                    // in.
                    val joiner = synchronized(winTaskParts) { winTaskParts.getOrPut(tagHost) { WinTasks.Joiner() } }
                    val t = joiner.add(plain) ?: return
                    keepWinTasks(t, false)
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == WinTasks.ASK_D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    WinTasks.Ask.of(plain)?.let { noteWinTaskAsk(it) }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && PcMemory.isReadingTag(ev.tag("d")?.getOrNull(1))) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val m = PcMemory.parse(plain) ?: return
                    synchronized(_pcMemories) { _pcMemories.value = PcMemory.keep(_pcMemories.value, m) }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == THREAD_SEEN_D) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val o = try { JSONObject(plain) } catch (e: Exception) { return }
                    val got = o.keys().asSequence().associateWith { o.optLong(it) }.filterValues { it > 0L }
                    synchronized(_threadSeen) {
                        val m = _threadSeen.value.toMutableMap()
                        for ((k, v) in got) {
                            // Per key, only a larger seen time replaces the stored one.
                            if ((m[k] ?: 0L) < v) m[k] = v
                        }
                        _threadSeen.value = m
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == TaskBoard.D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val b = TaskBoard.parse(plain) ?: return
                    takeBoard(b, false)
                    return
                }
                val d = ev.tag("d")?.getOrNull(1)
                if (ev.pubkey == keys.pubkeyHex && PcMemory.isAskTag(d)) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val (at, arg) = PcMemory.ask(plain) ?: return
                    // The value of d cannot be null here, because isAskTag matched it.
                    notePcAsk(d!!, at, arg)
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == WAITING_IGNORED_D) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val seen = ReadState.parseSeen(plain) ?: return
                    mergeIgnored(seen)
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == SyncedSettings.D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val s = SyncedSettings.parse(plain) ?: return
                    synchronized(_synced) {
                        if ((_synced.value?.at ?: 0L) < s.at) _synced.value = s
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == ChannelTopics.D_TAG) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val (at, list) = ChannelTopics.parse(plain) ?: return
                    synchronized(_topics) {
                        if (at > topicsAt) {
                            _topics.value = list
                            topicsAt = at
                        }
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "kage-dm-topics") {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val (at, list) = ChannelTopics.parse(plain) ?: return
                    synchronized(_dmTopics) {
                        if (at > dmTopicsAt) {
                            _dmTopics.value = list
                            dmTopicsAt = at
                        }
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ReadState.isMentionSeenTag(ev.tag("d")?.getOrNull(1))) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val seen = ReadState.parseSeen(plain) ?: return
                    mergeMentionSeen(seen)
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-mention-opened") {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val ids = ReadState.parseOpenedOld(plain) ?: return
                    synchronized(_mentionSeen) {
                        mentionOpenedOld = ReadState.addOpenedOld(mentionOpenedOld, ids)
                        // The opened set is kept as the union of the mention-seen keys and the old
                        // opened ids.
                        _mentionOpened.value = _mentionSeen.value.keys + mentionOpenedOld
                    }
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1)?.startsWith("read-state:") == true) {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val ctx = ReadState.parseBlob(plain) ?: return
                    synchronized(_readMarks) {
                        _readMarks.value = ReadState.merge(_readMarks.value, ctx)
                        // Keys from this launch's own read-state d-tag are also tracked apart from
                        // the merged marks.
                        if (ev.tag("d")?.getOrNull(1) == "read-state:$readClientId") {
                            ownReadKeys = ownReadKeys + ctx.keys
                        }
                    }
                }
            }
            39000 -> {
                val d = ev.tag("d")?.getOrNull(1) ?: return
                if (d == Config.CHANNEL) {
                    val name = channelNameOf(ev)
                    // Main-channel name is later-wins, and ties replace. An event without a name
                    // is ignored.
                    if (name != null && ev.createdAt >= mainChannelNameAt) {
                        mainChannelNameAt = ev.createdAt
                        _mainChannelName.value = name
                    }
                    return
                }
                // Treated as a DM if tagged "t"=dm, or if it has no "t" tag but has a "hidden"
                // tag.
                val isDm = ev.tag("t")?.getOrNull(1) == "dm" || ev.tag("t") == null && ev.tag("hidden") != null
                val people = ev.tagValues("p")
                // Side channels are listed only when they are in myChannels. Rewatching happens
                // only when the name changes.
                if (!isDm && d != Config.CHANNEL && d in myChannels) {
                    val name = channelNameOf(ev) ?: zhEn("频道", "Channel")
                    if (_channels.value[d] != name) {
                        _channels.value = _channels.value + (d to name)
                        watchDms(socket)
                    }
                    return
                }
                // A DM is added once, and only when this account is a participant. Hidden agents
                // are removed from its people.
                if (isDm && d !in _dms.value && keys.pubkeyHex in people) {
                    // A DM whose other participants are all hidden agents is not listed.
                    if (people.filter { it != keys.pubkeyHex }
                            .let { others -> others.isNotEmpty() && others.all { it in Config.HIDDEN_AGENTS } }
                    ) return
                    _dms.value = _dms.value + (d to people.filter { it !in Config.HIDDEN_AGENTS })
                    requestProfiles(socket, people)
                    watchDms(socket)
                }
            }
            39002 -> {
                val d = ev.tag("d")?.getOrNull(1) ?: return
                val m = ev.tagValues("p").toSet() - Config.HIDDEN_AGENTS
                // Side-channel rosters are kept only when this account is a member. Profiles are
                // fetched only when the roster changed.
                if (d != Config.CHANNEL && keys.pubkeyHex in m) {
                    if (rawChannelMembers[d] != m) requestProfiles(socket, m)
                    rawChannelMembers = rawChannelMembers + (d to m)
                    // The raw roster is kept so that removals can be applied to it again later.
                    _channelMembers.value = _channelMembers.value + (d to (m - _removed.value))
                    watchDeletes(socket)
                }
                if (d == Config.CHANNEL) {
                    rawMembers = m
                    _members.value = m - _removed.value
                    requestProfiles(socket, m)
                    watchDeletes(socket)
                }
                // add returns false for a channel already known, so metadata is asked for only
                // once per new channel, after the first load.
                if (sub == SUB_MY_CHANNELS && keys.pubkeyHex in m && d != Config.CHANNEL &&
                    myChannels.add(d) && myChannelsLoaded
                ) {
                    requestChannelMeta(socket)
                }
            }
            Edits.KIND -> applyEdit(ev)
            41001 -> {
                val id = ev.tag("d")?.getOrNull(1) ?: return
                val people = ev.tagValues("p")
                if (keys.pubkeyHex in people && id !in _dms.value) {
                    // A DM whose other participants are all hidden agents is not listed.
                    if (people.filter { it != keys.pubkeyHex }
                            .let { others -> others.isNotEmpty() && others.all { it in Config.HIDDEN_AGENTS } }
                    ) return
                    _dms.value = _dms.value + (id to people.filter { it !in Config.HIDDEN_AGENTS })
                    requestProfiles(socket, people)
                    watchDms(socket)
                }
            }
            44100, 44101 -> if (sub == SUB_MEMBER_NOTICES) {
                val mine = JSONObject().put("kinds", JSONArray().put(39002))
                    .put("#p", JSONArray().put(keys.pubkeyHex))
                req(socket, SUB_MY_CHANNELS, mine)
                // Ask again after 2 s if still connected on the same socket.
                scope.launch {
                    delay(MEMBER_NOTICE_RECHECK_MS)
                    val current = synchronized(lock) { ws }
                    if (current === socket && _status.value == RelayStatus.CONNECTED) {
                        req(socket, SUB_MY_CHANNELS, mine)
                    }
                }
            }
            44200 -> {
                // Raw event time, not clamped. It is recorded even when the turn is later skipped
                // or cannot be read.
                turnsHeardAt = maxOf(turnsHeardAt, ev.createdAt)
                // A quick check to avoid decrypting again. It is repeated under the lock, because
                // two threads may decrypt at once.
                if (ev.id in _metrics.value) return
                val plain = try {
                    Nip44.decrypt(ev.content, keys.conversationKey(ev.pubkey))
                } catch (e: Exception) {
                    return
                }
                val m = parseTurnMetric(ev.id, ev.pubkey, ev.createdAt, plain) ?: return
                synchronized(_metrics) {
                    if (m.id in _metrics.value) return
                    _metrics.value = _metrics.value + (m.id to m)
                }
                if (m.channelId == Config.CHANNEL) {
                    // Only turns in the main channel are added to the list of agent turns.
                    _turns.value = _turns.value + Turn(ev.pubkey, m.endSec)
                }
            }
            else -> {}
        }
    }

    private fun onMembership(pubkey: String, gone: Boolean, at: Long) {
        // Per-pubkey guard: an event stamped earlier than the last applied one is dropped, so
        // out-of-order relay replies cannot undo newer membership news. Equal timestamps are still
        // applied.
        val now = synchronized(membershipAt) {
            // Older membership news than what we already applied is ignored.
            if (at < (membershipAt[pubkey] ?: 0L)) return
            membershipAt[pubkey] = at
            // Our own removal, once the NIP-43 feed is live, ends the session through removedNow
            // instead of touching the removed set; our own key is never added to it.
            if (gone && pubkey == keys.pubkeyHex && nip43Live) {
                scope.launch { removedNow("8001 about this member") }
                return
            }
            val cur = _removed.value
            val next = if (gone && pubkey != keys.pubkeyHex) cur + pubkey else cur - pubkey
            // Unchanged removed set means nothing to recompute, so the member flows are left
            // alone.
            if (next == cur) return
            _removed.value = next
            next
        }
        // Visible rosters are always recomputed from the raw rosters minus the removed set, so a
        // member who comes back reappears without refetching.
        _members.value = rawMembers - now
        _channelMembers.value = rawChannelMembers.mapValues { it.value - now }
    }

    /**
     * Resolve the phone's partner in a channel through the shared partnerFrom. The owner's
     * own pubkeys ([lucas]) are excluded from the candidates. The chief-of-staff target
     * swatch is passed along only while it is a member of the channel.
     */
    fun partnerIn(channel: String, lucas: Set<String>, nowMs: Long,
                  picks: List<Pair<String, Long>> = emptyList(),
                  thread: String? = null): String? {
        val isMain = channel == Config.CHANNEL
        val msgs = if (isMain) messages.value else dmMessages.value[channel] ?: emptyList()
        // A global default target wins over per-channel resolution. In the main channel the
        // default passes even when it is not in the roster; any other target must be a current
        // member or null is passed.
        val target = (Config.defaultTarget ?: KageDispatch.targetFor(
            KageDispatch.setting.value, channel, _channels.value[channel] ?: if (isMain) mainChannelName.value else null
        ))?.takeIf { if (isMain) it == Config.defaultTarget || it in members.value
                    else it in (channelMembers.value[channel] ?: emptySet()) }
        return partnerFrom(msgs, lucas, nowMs, picks, target, thread)
    }

    /**
     * True when the channel's resolved chief-of-staff target swatch isn't a current member.
     * Stays false when there's a global default target, when the channel isn't known yet,
     * or when no target resolves.
     */
    fun chiefMissingIn(channel: String): Boolean {
        if (Config.defaultTarget != null) return false
        val isMain = channel == Config.CHANNEL
        // A DM context that isn't in the channel map has no chief target to check.
        if (!isMain && channel !in _channels.value) return false   // not a chief-owned channel we know
        val target = KageDispatch.targetFor(
            KageDispatch.setting.value, channel, _channels.value[channel] ?: if (isMain) mainChannelName.value else null
        ) ?: return false
        val roster = if (isMain) members.value else channelMembers.value[channel] ?: return false
        return target !in roster
    }

    private fun onDmMessage(socket: WebSocket, dm: String, ev: Event) {
        // Our own messages already deleted stay hidden when the relay replays them.
        if (ev.pubkey == keys.pubkeyHex && ev.id in _deleted.value) return
        var added = false
        // Check-and-insert under one lock so the same id from two callbacks is stored once; the
        // list stays sorted by createdAt.
        synchronized(_dmMessages) {
            val cur = _dmMessages.value[dm] ?: emptyList()
            if (cur.none { it.id == ev.id }) {
                _dmMessages.value = _dmMessages.value + (dm to (cur + ev).sortedBy { it.createdAt })
                added = true
            }
        }
        if (!added) return
        // Reaction refresh only after history is in, and only for our messages or known channels.
        // Each new message cancels the pending refresh, so a burst yields one fetch 300 ms after
        // its last message.
        if (historyLoaded && (ev.pubkey == keys.pubkeyHex || dm in _channels.value)) {
            // Refresh reactions shortly after a burst, and only if the socket is still current.
            rxRefresh?.cancel()
            rxRefresh = scope.launch {
                delay(300)
                val current = synchronized(lock) { ws }
                // A socket replaced during the delay is not used; the refresh belongs to the old
                // connection.
                if (current === socket) watchReactions(socket)
            }
        }
        requestProfiles(socket, listOf(ev.pubkey))
        // No new-message callback for our own events.
        if (ev.pubkey != keys.pubkeyHex) onNewDm?.invoke(dm, ev)
    }

    fun markRead(context: String, ts: Long) {
        synchronized(_readMarks) {
            // Marks only move forward; an older or equal timestamp for a context is ignored.
            if ((_readMarks.value[context] ?: 0L) >= ts) return
            _readMarks.value = _readMarks.value + (context to ts)
        }
        // One publish per burst of marks, not per message.
        readPublish?.cancel()
        readPublish = scope.launch {
            // Each mark restarts the 4 s wait, so only the last mark of a burst publishes.
            delay(4000)
            awaitReads()
            val merged = ReadState.ours(_readMarks.value,
                _dms.value.keys + _channels.value.keys + Config.CHANNEL + ownReadKeys)
            // The d tag is per client, so each client replaces only its own read-state event; the
            // blob is encrypted to our own key.
            publish(Event.sign(keys, 30078, listOf(listOf("d", "read-state:$readClientId")),
                Nip44.encrypt(ReadState.blob(merged, readClientId), keys.conversationKey(keys.pubkeyHex))))
        }
    }

    fun keysPubkey() = keys.pubkeyHex

    // Every second, checks that the bulk request got its end: after 8 s without one it is asked again,
    // and after two more tries it is ended with what came.
    private fun startBulkWatch(socket: WebSocket) {
        bulkWatch?.cancel()
        bulkWatch = scope.launch {
            while (true) {
                delay(1000)
                // The watch ends itself once the socket it was started for is no longer the
                // current one.
                if (synchronized(lock) { ws } !== socket) return@launch
                var endIt: String? = null
                val again = synchronized(bulkLock) {
                    bulkOut?.let { out ->
                        if (System.currentTimeMillis() - bulkOutAt < BULK_QUIET_MS) null
                        else {
                            // The clock restarts on each ask again, so tries are spaced at least 8
                            // s apart.
                            bulkOutAt = System.currentTimeMillis()
                            bulkTries++
                            if (bulkTries > 2) { endIt = out; null } else out
                        }
                    }
                }
                again?.let { sub ->
                    ErrorLog.write("relay: no end to $sub, asked again ($bulkTries)")
                    lastReq[sub]?.let { socket.send("[\"REQ\",${Event.q(sub)},$it]") }
                }
                endIt?.let { sub ->
                    ErrorLog.write("relay: no end to $sub after 2 tries, going on with what came")
                    try {
                        // A synthetic EOSE runs the normal end-of-stored-events path, so loading
                        // goes on as if the relay had ended it.
                        handle(socket, JSONArray().put("EOSE").put(sub))
                    } catch (e: Exception) {
                        ErrorLog.write("relay: ending $sub: ${e.message}")
                    }
                }
            }
        }
    }

    // Sends a refused REQ again after the wait the relay names, longer with each try.
    // False when there is nothing to send again or it was tried too often.
    private fun retryLater(socket: WebSocket, sub: String, msg: String): Boolean {
        val filters = lastReq[sub] ?: return false
        // A retry already waiting for this sub counts as handled, so a second refusal does not
        // schedule a second send or add to the count.
        if (!retryPending.add(sub)) return true
        val n = retries.merge(sub, 1, Int::plus) ?: 1
        // After five tries the pending mark is dropped so the caller can give up on the sub; the
        // count in retries stays.
        if (n > 5) {
            retryPending.remove(sub)
            return false
        }
        val secs = Regex("retry in (\\d+)s").find(msg)?.groupValues?.get(1)?.toLongOrNull() ?: 1L
        // The wait grows with each try: "retry in 2s" on the third try gives 2 × 1000 × 3 = 6000
        // ms plus up to 1500 ms of jitter; without a number the base is 1 s.
        val wait = secs * 1000 * n + (0..1500).random()
        // Pushing bulkOutAt past the wait keeps the bulk watch from asking again while this retry
        // is still pending.
        if (sub == bulkOut) bulkOutAt = System.currentTimeMillis() + wait
        scope.launch {
            delay(wait)
            retryPending.remove(sub)
            // A retry that wakes after the connection changed is dropped, since its sub belongs to
            // the old socket.
            if (synchronized(lock) { ws } === socket) socket.send("[\"REQ\",${Event.q(sub)},$filters]")
        }
        return true
    }

    private fun histDone(note: String) {
        histId?.let { _histNotes.value = _histNotes.value + (it to note) }
    }

    private fun nextEmptyChat(socket: WebSocket) {
        histSub = ""
        // emptyAsking stays true only while a chat is being asked for; an empty queue clears it
        // and leaves histSub blank.
        val s = synchronized(emptyQueue) { emptyQueue.removeFirstOrNull().also { emptyAsking = it != null } }
        if (s != null) {
            histId = s; histGot = 0
            val f = org.json.JSONObject()
                .put("kinds", org.json.JSONArray().put(9))
                .put("#h", org.json.JSONArray().put(s))
                .put("limit", HIST_LIMIT)
            // Each history ask gets a fresh sub id, so a late reply to an earlier chat's sub is
            // not taken for the current one.
            histSeq++
            histSub = "hist$histSeq"
            req(socket, histSub, f)
        }
    }

    private fun watchDms(socket: WebSocket) {
        // One ask per connection; watchDmsNow itself stays free to re-subscribe.
        if (dmsAsk?.isActive != true || dmsAskSocket != socket) { dmsAsk?.cancel(); dmsAskSocket = socket; dmsAsk = scope.launch { delay(1500); if (synchronized(lock) { ws } === socket) watchDmsNow(socket) } }
    }

    private fun watchDmsNow(socket: WebSocket) {
            // DMs and channels together: with either one known, the messages are asked for.
            val chats = (_dms.value.keys + _channels.value.keys).toList()
            if (chats.isNotEmpty()) {
                val groups = chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList())
                // After the first load, only messages from resumeFrom on are asked for.
                val from = if (resumeFrom > 0 && dmsLoadedOnce) resumeFrom else null
                req(socket, SUB_DM_MSGS, groups.joinToString(",") { g ->
                    val f = org.json.JSONObject().put("kinds", org.json.JSONArray().put(9))
                        .put("#h", org.json.JSONArray(g)).put("limit", 100)
                    if (from != null) f.put("since", from)
                    f.toString()
                })
                // At most the last three days; from resumeFrom once both loads have been done.
                val since = maxOf(System.currentTimeMillis() / 1000 - 3 * 24 * 3600, if (dmsLoadedOnce && dmRxLoadedOnce) resumeFrom else 0L)
                req(socket, "dmrx", groups.joinToString(",") { g ->
                    org.json.JSONObject().put("kinds", org.json.JSONArray().put(9))
                        .put("#h", org.json.JSONArray(g)).put("since", since).put("limit", 100).toString()
                })
                watchEdits(socket)
                watchTyping(socket, true)
            }
        }

    /**
     * A rename for a chat not in the list is ignored, so it cannot add a chat.
     */
    fun channelRenamed(id: String, name: String) { if (_channels.value.containsKey(id)) _channels.value = _channels.value + (id to name) }

    fun channelCreated(id: String, name: String) {
        myChannels.add(id)
        // A name already known is kept; only a new id adds an entry.
        if (_channels.value[id] == null) _channels.value = _channels.value + (id to name)
        synchronized(lock) { ws }?.let { watchDms(it) }
    }

    fun channelGone(id: String) { myChannels.remove(id); _channels.value = _channels.value - id }

    // Opens a direct chat with the given members: publishes a signed kind 41010 event and takes the
    // relay's channel_id, or the d tag when the relay gives none.
    suspend fun openDm(others: List<String>): Result<String> {
        // The direct chat exists: it is reached, not made a second time.
        _dms.value.entries.firstOrNull { it.value.toSet() == (others + keys.pubkeyHex).toSet() }
            ?.let { return Result.success(it.key) }
        val dTag = java.util.UUID.randomUUID().toString()
        val tags = others.map { listOf("p", it) } + listOf(listOf("d", dTag))
        val ev = Event.sign(keys, 41010, tags, "")
        val (ok, resp) = publish(ev)
        if (!ok) return Result.failure(IllegalStateException(resp))
        // A reply that is not JSON gives a blank id, and the d tag is used instead.
        val id = try { org.json.JSONObject(resp.removePrefix("response:")).optString("channel_id") }
                 catch (_: Exception) { "" }
        val got = id.ifBlank { dTag }
        val socket = synchronized(lock) { ws }
        // The stored member list includes this key, matching the set check above.
        _dms.value = _dms.value + (got to (others + keys.pubkeyHex))
        if (socket != null) watchDms(socket)
        return Result.success(got)
    }

    // The waiting-ignored map to start from: the caller's copy from the last run, capped like
    // every later merge.
    private fun loadWaitingIgnored(): Map<String, Long> =
        if (initialWaitingIgnored.size <= WAITING_IGNORED_MAX) initialWaitingIgnored
        else initialWaitingIgnored.entries.sortedWith(ByValueDescending()).take(WAITING_IGNORED_MAX)
            .associate { it.key to it.value }

    private suspend fun addThreadSeenPublish() = ThreadSeenPublisher(this).publish()

    /**
     * Sends [ev] and waits for the relay's OK for its id. The pair is the OK's flag and message;
     * a failure that never got an OK carries one of the [Failure] texts instead.
     */
    internal suspend fun publish(ev: Event): Pair<Boolean, String> {
        // Before AUTH is accepted the relay would refuse the event, so it is not sent at all.
        val socket = synchronized(lock) { ws }
        if (socket == null || _status.value != RelayStatus.CONNECTED) return false to Failure.notConnected()
        val d = CompletableDeferred<Pair<Boolean, String>>()
        pending[ev.id] = d
        // send() returns false when the socket is already closing, and then no OK can ever come.
        if (!socket.send("[\"EVENT\"," + ev.toJson() + "]")) {
            pending.remove(ev.id)
            return false to Failure.notConnected()
        }
        // The entry is removed on a timeout, so a late OK finds nothing to complete.
        return withTimeoutOrNull(PUBLISH_WAIT_MS) { awaitPublishResult(d) }
            ?: (false to Failure.noAnswer()).also { pending.remove(ev.id) }
    }

    /**
     * Stores the filters for retries and bulk re-asks, then sends the REQ. A sub in BULK_SUBS
     * waits its turn: one bulk REQ is out at a time, so the big stored-event queries of a connect
     * don't all hit the relay at once.
     */
    private fun req(socket: WebSocket, sub: String, filters: Any) {
        val f = filters.toString()
        lastReq[sub] = f
        if (sub in BULK_SUBS) {
            val now = synchronized(bulkLock) {
                // A new socket starts a fresh queue; what was queued for the old one means nothing.
                if (bulkSocket !== socket) {
                    bulkSocket = socket
                    bulkQueue.clear()
                    bulkOut = null
                    startBulkWatch(socket)
                }
                // An ask for the sub that is out replaces it on the relay, so it is sent now too.
                if (bulkOut == null || bulkOut == sub) {
                    bulkOut = sub
                    bulkOutAt = System.currentTimeMillis()
                    bulkTries = 0
                    true
                } else {
                    // Queued once; the newest filters are read from lastReq when its turn comes.
                    if (sub !in bulkQueue) bulkQueue.add(sub)
                    false
                }
            }
            if (!now) return
        }
        socket.send("[\"REQ\",${Event.q(sub)},$f]")
    }

    // The bulk sub that was out got its EOSE or CLOSED: the next queued one is sent.
    private fun bulkDone(socket: WebSocket, sub: String) {
        val next = synchronized(bulkLock) {
            if (socket !== bulkSocket || sub != bulkOut) return
            bulkQueue.removeFirstOrNull().also {
                bulkOut = it
                bulkOutAt = System.currentTimeMillis()
                bulkTries = 0
            }
        } ?: return
        lastReq[next]?.let { socket.send("[\"REQ\",${Event.q(next)},$it]") }
    }

    // Reactions to the newest shown messages: the main channel, the side channels and this
    // account's own DM lines. Asked again only when that set of targets changed.
    private fun watchReactions(socket: WebSocket) {
        val shown = _messages.value + _dmMessages.value.flatMap { (chat, list) ->
            if (chat in _channels.value) list else list.filter { it.pubkey == keys.pubkeyHex }
        }
        val ids = shown.sortedWith(RelayClientWatchReactionsComparator())
            .takeLast(MAX_REACTION_TARGETS).map { it.id }
        synchronized(lock) {
            if (ids == watchedTargets) return
            watchedTargets = ids
        }
        if (ids.isEmpty()) return
        req(socket, SUB_REACTIONS, JSONObject().put("kinds", JSONArray().put(7)).put("#e", JSONArray(ids)))
    }

    // Deletes by everyone on the rosters (the main channel and our side channels), plus every
    // delete and recent reaction in the main channel. Asked again only when the roster changed.
    private fun watchDeletes(socket: WebSocket) {
        val who = (_members.value + _channelMembers.value.values.flatten() - keys.pubkeyHex).sorted()
        synchronized(lock) {
            if (who == watchedDeleters) return
            watchedDeleters = who
        }
        req(socket, SUB_DELETES, TurnStop.deletesFilters(who, Config.CHANNEL, System.currentTimeMillis() / 1000))
    }

    // The metadata (kind 39000: name, dm or channel) of every chat we are in, 100 ids a sub.
    // Catch-up waits for these answers when it has not started yet, so it covers every chat.
    private fun requestChannelMeta(socket: WebSocket) {
        val chunks = myChannels.toList().sorted().chunked(100)
        if (chunks.isEmpty()) return
        if (catchUpSub.isEmpty()) catchUpWaitsForChats = true
        chunks.forEachIndexed { i, ids ->
            val sub = "$SUB_CHANNEL_META$i"
            metaWaiting.add(sub)
            req(socket, sub, JSONObject().put("kinds", JSONArray().put(39000)).put("#d", JSONArray(ids)))
        }
    }

    // Chats with fewer than THIN_CHAT loaded lines get their own history ask, one chat at a time
    // and each at most once per connection.
    private fun fillEmptyChats(socket: WebSocket) {
        val start = synchronized(emptyQueue) {
            for (chat in _dms.value.keys + _channels.value.keys) {
                if ((_dmMessages.value[chat]?.size ?: 0) < THIN_CHAT && askedEmpty.add(chat)) emptyQueue.add(chat)
            }
            !emptyAsking && emptyQueue.isNotEmpty()
        }
        if (start) nextEmptyChat(socket)
    }

    // A NIP-29 group's name: its "name" tag, else a "name" in the content JSON.
    private fun channelNameOf(ev: Event): String? =
        ev.tag("name")?.getOrNull(1)?.takeIf { it.isNotBlank() }
            ?: try { JSONObject(ev.content).optString("name") } catch (e: Exception) { null }?.takeIf { it.isNotBlank() }

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from a socket that has since been replaced are ignored, so a late message
            // from an old connection cannot touch current state.
            if (synchronized(lock) { ws } !== webSocket) return
            try { handle(webSocket, JSONArray(text)) } catch (e: Exception) { ErrorLog.write("relay: bad frame", e) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket, t.message ?: "network error")

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, "closed $code $reason")
    }

    /** The texts [publish] gives back when no OK came, and what they mean for the caller. */
    object Failure {
        // dropped() fails every publish still waiting with this.
        const val DROPPED = "连接断开"
        private const val NOT_CONNECTED_ZH = "没连上伺服器"
        private const val NOT_CONNECTED_EN = "Not connected to the server"
        private const val NO_ANSWER_ZH = "伺服器没回应"
        private const val NO_ANSWER_EN = "The server did not answer"

        fun notConnected() = zhEn(NOT_CONNECTED_ZH, NOT_CONNECTED_EN)
        fun noAnswer() = zhEn(NO_ANSWER_ZH, NO_ANSWER_EN)

        /** The event never left: there was no connection to send it on. */
        fun notSent(msg: String): Boolean = msg == NOT_CONNECTED_ZH || msg == NOT_CONNECTED_EN

        /** Worth waiting and sending again: not sent, no answer, dropped, or rate-limited. */
        fun waits(msg: String): Boolean = notSent(msg) || msg == NO_ANSWER_ZH || msg == NO_ANSWER_EN ||
            msg == DROPPED || msg.startsWith("rate-limited")
    }

    internal companion object {
        const val WAITING_IGNORED_D = "kage-waiting-ignored"
        /**
         * 60000 ms is one minute.
         */
        const val WAITING_RETRY_MS = 60000L
        const val WAITING_IGNORED_MAX = 600
        const val SUB_MSGS = "msgs"
        const val SUB_OLDER = "older"
        const val OLDER_REFUSALS = 3
        /**
         * This is compared with text the relay sends, so it must match that text character for
         * character.
         */
        const val NOT_A_MEMBER = "restricted: not a channel member"
        const val OLDER_LIMIT = 100
        /**
         * This is also matched against relay text, so changing it breaks the match.
         */
        const val NOT_RELAY_MEMBER = "not a relay member"
        const val REMOVED_AFTER = 2
        const val SUB_CATCH_UP = "catchup"
        const val CATCH_UP_SLACK = 300L
        /**
         * Together with CATCH_UP_MAX_PAGES this caps one catch-up run at 10 × 1000 = 10,000
         * events.
         */
        const val CATCH_UP_LIMIT = 1000
        const val CATCH_UP_MAX_PAGES = 10
        /**
         * 604800 = 7 × 24 × 3600, so when counted in seconds this is one week.
         */
        const val CATCH_UP_MAX_BACK = 604800L
        /**
         * With CATCH_UP_MAX_BACK in the same unit, a week holds 604800 / 60 = 10,080 such steps.
         */
        const val CATCH_UP_SAVE_EVERY = 60L
        const val THIN_CHAT = 30
        const val HIST_LIMIT = 200

        // Subscriptions that go through the bulk queue.
        private val BULK_SUBS = setOf(SUB_DMS, SUB_TURNS, SUB_READ, SUB_PERMS, SUB_OWNED,
            SUB_EDITS, SUB_DM_EDITS, SUB_DM_RX, SUB_NIP43)
        /**
         * 8000 ms is eight seconds.
         */
        const val BULK_QUIET_MS = 8000L
        const val BULK_TRIES = 2
        const val SUB_GROUP = "group"
        const val SUB_TYPING = "typing"
        /**
         * 3000 ms is three seconds.
         */
        const val TYPING_EVERY_MS = 3000L
        const val SUB_USAGE = "usage"
        const val TURNS_SLACK = 600L
        const val SUB_DELETES = "dels"
        const val SUB_MY_DELETES = "mydels"
        const val SUB_REACTIONS = "rx"
        const val MAX_REACTION_TARGETS = 400
        const val SUB_DMS = "dms"
        const val SUB_MY_CHANNELS = "mychans"
        const val SUB_MEMBER_NOTICES = "membernotes"
        /**
         * 2000 ms is two seconds.
         */
        const val MEMBER_NOTICE_RECHECK_MS = 2000L
        const val SUB_PERMS = "kageperms"
        const val SUB_KAGE_HOST = "kagehost"
        const val SUB_TURNS = "turns"
        const val SUB_READ = "readstate"
        const val SUB_CHANNEL_META = "chanmeta"
        const val SUB_MAIN_META = "mainmeta"
        const val SUB_NIP43 = "nip43"
        const val SUB_DM_MSGS = "dmmsgs"
        const val SUB_HIST = "hist"
        const val SUB_DM_RX = "dmrx"
        const val SUB_EDITS = "edits"
        const val SUB_OWNED = "owned"
        const val SUB_ARCHIVED = "archived"
        const val KIND_ARCHIVED = 13535
        const val SUB_LIVE = "live"
        const val THREAD_SEEN_D = "app-ai-thread-seen"
        const val THREAD_SEEN_MAX = 400
        /**
         * 20000 ms is twenty seconds.
         */
        const val READS_WAIT_MS = 20000L
        const val SUB_AROUND = "around"
        const val SUB_DM_EDITS = "dmedits"

        /** Page size asked of relays. */
        private const val PAGE = 1000

        // How long publish waits for the relay's OK, in ms.
        private const val PUBLISH_WAIT_MS = 15_000L

        // CLOSED reasons the relay gives for failures that may pass on their own.
        private val TRANSIENT_CLOSED = setOf("error: database error", "error: query timed out")

        // Subscriptions that are asked again after an error.
        private val RETRY_ON_ERROR = setOf(SUB_DELETES, SUB_MY_DELETES, SUB_REACTIONS, SUB_DM_RX,
            SUB_LIVE, SUB_TYPING, SUB_EDITS, SUB_DM_EDITS, SUB_GROUP, SUB_PERMS, SUB_KAGE_HOST)
    }
}
