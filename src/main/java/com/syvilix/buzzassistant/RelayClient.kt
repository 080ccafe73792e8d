package com.syvilix.buzzassistant

import android.content.Context
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap

/**
 * Most state is kept as a private MutableStateFlow paired with a read-only StateFlow of the same
 * name without the underscore. Many of them are lateinit, so reading one before it is assigned
 * throws UninitializedPropertyAccessException.
 */
class RelayClient(context: Context) {
    internal lateinit var keys: Keys
    private lateinit var http: OkHttpClient
    private var seenStore: SeenStore? = null
    private var archiveStore: ArchiveStore? = null
    private var catchUpStore: CatchUpStore? = null
    private lateinit var readClientId: String
    internal lateinit var _status: MutableStateFlow<RelayStatus>
    private lateinit var status: StateFlow<RelayStatus>
    private lateinit var _detail: MutableStateFlow<String>
    private lateinit var detail: StateFlow<String>
    private lateinit var _messages: MutableStateFlow<List<Event>>
    private lateinit var messages: StateFlow<List<Event>>
    private lateinit var _voids: MutableStateFlow<List<Event>>
    private lateinit var voids: StateFlow<List<Event>>
    private lateinit var _profiles: MutableStateFlow<Map<String, Profile>>
    private lateinit var profiles: StateFlow<Map<String, Profile>>
    private lateinit var _members: MutableStateFlow<Set<String>>
    private lateinit var members: StateFlow<Set<String>>
    private lateinit var _reactions: MutableStateFlow<Map<String, Reaction>>
    private lateinit var reactions: StateFlow<Map<String, Reaction>>
    private lateinit var _seenLedger: MutableStateFlow<Map<String, Set<String>>>
    private lateinit var seenLedger: StateFlow<Map<String, Set<String>>>
    private lateinit var _turns: MutableStateFlow<List<Turn>>
    private lateinit var turns: StateFlow<List<Turn>>
    private lateinit var _metrics: MutableStateFlow<Map<String, TurnMetric>>
    private lateinit var metrics: StateFlow<Map<String, TurnMetric>>
    private lateinit var _readMarks: MutableStateFlow<Map<String, Long>>
    @Volatile
    private var ownReadKeys: Set<String> = emptySet()
    private lateinit var readMarks: StateFlow<Map<String, Long>>
    private lateinit var _planUsage: MutableStateFlow<PlanUsage>
    private var planUsageEventAt: Long = 0L
    private lateinit var _weekChangedAt: MutableStateFlow<Long>
    private lateinit var weekChangedAt: StateFlow<Long>
    private lateinit var planUsage: StateFlow<PlanUsage>
    private lateinit var _notes: MutableStateFlow<List<TurnNote>>
    private lateinit var notes: StateFlow<List<TurnNote>>
    private lateinit var _notesAt: MutableStateFlow<Long>
    private lateinit var notesAt: StateFlow<Long>
    private lateinit var _zh: MutableStateFlow<Map<String, String>>
    private lateinit var zh: StateFlow<Map<String, String>>
    private var zhPublish: Job? = null
    private lateinit var _topics: MutableStateFlow<List<ChannelTopic>>
    private lateinit var topics: StateFlow<List<ChannelTopic>>
    @Volatile
    private var topicsAt: Long = 0L
    private lateinit var _dmTopics: MutableStateFlow<List<ChannelTopic>>
    private lateinit var dmTopics: StateFlow<List<ChannelTopic>>
    @Volatile
    private var dmTopicsAt: Long = 0L
    private lateinit var _live: MutableStateFlow<LiveState>
    private lateinit var live: StateFlow<LiveState>
    @Volatile
    private var liveWanted = false
    @Volatile
    private var foreground = false
    @Volatile
    private var typingInBackground = false
    @Volatile
    private var usageHeardAt = 0L
    @Volatile
    private var dmsLoadedOnce = false
    @Volatile
    private var dmRxLoadedOnce = false
    @Volatile
    private var resumeFrom = 0L
    @Volatile
    private var turnsHeardAt = 0L
    @Volatile
    private var connects = 0
    /**
     * A concurrent map from Int to Int, so threads can update counts without holding lock.
     */
    private val heardInBackground = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    @Volatile
    private var backgroundAsks = 0
    /**
     * Starts as 0 to 0L, a count and a Long stamp.
     */
    private val _liveHeard = MutableStateFlow<Pair<Int, Long>>(0 to 0L)
    private lateinit var liveHeard: StateFlow<Pair<Int, Long>>
    private val _controlResults = MutableStateFlow<Map<String, String>>(emptyMap())
    private lateinit var controlResults: StateFlow<Map<String, String>>
    /**
     * Only the application context reaches the store, so the store never keeps the caller's
     * context, such as an Activity, alive.
     */
    private val deletedTurns = DeletedTurns(context.applicationContext)
    private val _stoppedNotes = MutableStateFlow<Map<String, StoppedNote>>(emptyMap())
    private lateinit var stoppedNotes: StateFlow<Map<String, StoppedNote>>
    private val _pcMemories = MutableStateFlow<Map<String, PcMemory>>(emptyMap())
    private lateinit var pcMemories: StateFlow<Map<String, PcMemory>>
    private val _pcAsks = MutableStateFlow<Map<String, Pair<Long, String>>>(emptyMap())
    private lateinit var pcAsks: StateFlow<Map<String, Pair<Long, String>>>
    internal val _threadSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    private lateinit var threadSeen: StateFlow<Map<String, Long>>
    private var threadSeenPublish: Job? = null
    @Volatile
    private var readsLoaded = false
    private lateinit var _taskBoard: MutableStateFlow<TaskBoard>
    private lateinit var _boardShown: MutableStateFlow<TaskBoard>
    private lateinit var taskBoard: StateFlow<TaskBoard>
    private var cancelledRows: Map<String, Long> = emptyMap()
    private lateinit var _winTasks: MutableStateFlow<WinTasks>
    private lateinit var winTasks: StateFlow<WinTasks>
    private lateinit var _kageWinTasks: MutableStateFlow<WinTasks>
    private lateinit var kageWinTasks: StateFlow<WinTasks>
    private val winTaskParts = HashMap<String, WinTasks.Joiner>()
    private lateinit var _winTaskAsk: MutableStateFlow<WinTasks.Ask>
    private lateinit var winTaskAsk: StateFlow<WinTasks.Ask>
    private lateinit var _mentionSeen: MutableStateFlow<Map<String, Long>>
    private lateinit var mentionSeen: StateFlow<Map<String, Long>>
    private var mentionOpenedOld: Set<String> = emptySet()
    private lateinit var _mentionOpened: MutableStateFlow<Set<String>>
    private lateinit var mentionOpened: StateFlow<Set<String>>
    private var mentionPublish: Job? = null
    private lateinit var _waitingIgnored: MutableStateFlow<Map<String, Long>>
    private lateinit var waitingIgnored: StateFlow<Map<String, Long>>
    private var ignoredPublish: Job? = null
    private lateinit var _synced: MutableStateFlow<SyncedSettings>
    private lateinit var synced: StateFlow<SyncedSettings>
    private lateinit var _permEvents: MutableStateFlow<List<Event>>
    private lateinit var permEvents: StateFlow<List<Event>>
    private lateinit var kageRoles: MutableStateFlow<Map<String, String>>
    private lateinit var kageHosts: MutableStateFlow<HostRoster>
    private var readPublish: Job? = null
    private var channelPoll: Job? = null
    private lateinit var _deleted: MutableStateFlow<Set<String>>
    private lateinit var deleted: StateFlow<Set<String>>
    private lateinit var _typing: MutableStateFlow<Map<String, Long>>
    private lateinit var typing: StateFlow<Map<String, Long>>
    private lateinit var _channels: MutableStateFlow<Map<String, String>>
    private lateinit var channels: StateFlow<Map<String, String>>
    private lateinit var _channelMembers: MutableStateFlow<Map<String, Set<String>>>
    private lateinit var channelMembers: StateFlow<Map<String, Set<String>>>
    private lateinit var _mainChannelName: MutableStateFlow<String>
    private lateinit var mainChannelName: StateFlow<String>
    @Volatile
    private var mainChannelNameAt: Long = 0L
    private lateinit var _removed: MutableStateFlow<Set<String>>
    private lateinit var removed: StateFlow<Set<String>>
    private val membershipAt = HashMap<String, Long>()
    @Volatile
    private var rawMembers: Set<String> = emptySet()
    @Volatile
    private var rawChannelMembers: Map<String, Set<String>> = emptyMap()
    private lateinit var _dms: MutableStateFlow<Map<String, List<String>>>
    private lateinit var dms: StateFlow<Map<String, List<String>>>
    private lateinit var _agentProfiles: MutableStateFlow<Set<String>>
    private lateinit var agentProfiles: StateFlow<Set<String>>
    private lateinit var _agentOwners: MutableStateFlow<Map<String, String>>
    private lateinit var agentOwners: StateFlow<Map<String, String>>
    private val _owned = MutableStateFlow<Map<String, Long>>(emptyMap())
    private lateinit var owned: StateFlow<Map<String, Long>>
    private lateinit var _archived: MutableStateFlow<Set<String>>
    private lateinit var archived: StateFlow<Set<String>>
    private var archivedAt: Long = 0L
    @Volatile
    private var relaySelf: String? = null
    /**
     * Starts as an empty string with 0L.
     */
    private val _usageProblem = MutableStateFlow<Pair<String, Long>>("" to 0L)
    private lateinit var usageProblem: StateFlow<Pair<String, Long>>
    private val hostBackground = HashMap<String, Pair<Long, List<PlanUsage.Background>>>()
    private lateinit var _kageUsage: MutableStateFlow<PlanUsage>
    private lateinit var kageUsage: StateFlow<PlanUsage>
    private val _kageUsageProblem = MutableStateFlow<Pair<String, Long>>("" to 0L)
    private lateinit var kageUsageProblem: StateFlow<Pair<String, Long>>
    private lateinit var _edits: MutableStateFlow<Map<String, Event>>
    private lateinit var edits: StateFlow<Map<String, Event>>
    private lateinit var _dmMessages: MutableStateFlow<Map<String, List<Event>>>
    private lateinit var dmMessages: StateFlow<Map<String, List<Event>>>

    @Volatile
    var onNewDm: ((String, Event) -> Unit)? = null

    @Volatile
    var onNewMessage: ((Event) -> Unit)? = null

    @Volatile
    var onAuthed: (() -> Unit)? = null

    @Volatile
    var onRemoved: (() -> Unit)? = null

    @Volatile
    var onKageHostStatus: (() -> Unit)? = null
    private var notMemberAuths = 0
    private var removedTold = false
    @Volatile
    private var nip43Live = false
    private lateinit var scope: CoroutineScope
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
    @Volatile
    private var historyLoaded = false
    private val myChannels = HashSet<String>()
    @Volatile
    private var myChannelsLoaded = false
    private var watchedTargets: List<String> = emptyList()
    private var watchedDeleters: List<String> = emptyList()
    private var rxRefresh: Job? = null
    /**
     * Keyed by string. Each deferred completes with a Boolean and a String, so a waiter gets both
     * a result flag and a text.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Pair<Boolean, String>>>()
    @Volatile
    private var olderLoading = false
    private var olderGot = 0
    private var olderOldest = 0L
    private var olderUntil = 0L
    private val olderCursor = ConcurrentHashMap<String, Long>()
    private val _noMoreOlder = MutableStateFlow(false)
    private lateinit var noMoreOlder: StateFlow<Boolean>
    private val _noMoreOlderIn = MutableStateFlow<Set<String>>(emptySet())
    private lateinit var noMoreOlderIn: StateFlow<Set<String>>
    /**
     * Starts as the base SUB_OLDER id. olderSeq is kept beside it.
     */
    @Volatile
    private var olderSub = SUB_OLDER
    private var olderSeq = 0
    @Volatile
    private var olderChat = ""
    private val olderRefused = ConcurrentHashMap<String, Int>()
    private val _olderFailedIn = MutableStateFlow<Set<String>>(emptySet())
    private lateinit var olderFailedIn: StateFlow<Set<String>>
    private var searchSub = 0
    /**
     * Each entry pairs the events gathered so far with a deferred that signals completion. The
     * list itself is a plain MutableList, not a concurrent one.
     */
    private val searches = ConcurrentHashMap<String, Pair<MutableList<Event>, CompletableDeferred<Unit>>>()
    /**
     * Both refusal sets are concurrent key sets, so they can be added to and checked from
     * different threads without an outer lock.
     */
    private val refused = ConcurrentHashMap.newKeySet<String>()
    private val refusedNotMember = ConcurrentHashMap.newKeySet<String>()
    private val _waitingHistory = MutableStateFlow<List<Event>>(emptyList())
    private lateinit var waitingHistory: StateFlow<List<Event>>
    private val _waitingLoaded = MutableStateFlow(false)
    private lateinit var waitingLoaded: StateFlow<Boolean>
    @Volatile
    private var waitingAsked = false
    @Volatile
    private var waitingRetryMs = 0L
    @Volatile
    private var waitingFrom = 0L
    @Volatile
    private var lastSeenAt = 0L
    @Volatile
    private var catchUpFrom = 0L
    private var catchUpWaitsForChats = false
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
    private var catchUpOldest = 0L
    /**
     * Starts as the base SUB_CATCH_UP id. catchUpSeq is kept beside it.
     */
    private var catchUpSub = SUB_CATCH_UP
    private var catchUpSeq = 0
    private val emptyQueue = ArrayDeque<String>()
    private val askedEmpty = HashSet<String>()
    private var emptyAsking = false
    private val openedAsked = HashSet<String>()
    private val _histNotes = MutableStateFlow<Map<String, String>>(emptyMap())
    private lateinit var histNotes: StateFlow<Map<String, String>>
    @Volatile
    private var histId: String? = null
    @Volatile
    private var histGot = 0
    @Volatile
    private var histSub = ""
    private var histSeq = 0
    internal val lastReq = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val retries = java.util.concurrent.ConcurrentHashMap<String, Int>()
    /**
     * mutableSetOf keeps insertion order and is not synchronized, unlike the concurrent maps
     * around it.
     */
    internal val retryPending = mutableSetOf<String>()
    private val bulkLock = Any()
    private val bulkQueue = ArrayList<String>()
    @Volatile
    private var bulkOut: String? = null
    @Volatile
    private var bulkOutAt = 0L
    private var bulkTries = 0
    private var bulkSocket: WebSocket? = null
    private var bulkWatch: Job? = null
    private val bigSearches = mutableSetOf<String>()
    @Volatile
    private var bulkInTurn = false
    private val _dmLoadNote = MutableStateFlow("")
    private lateinit var dmLoadNote: StateFlow<String>
    @Volatile
    private var dmsAsk: Job? = null
    @Volatile
    private var dmsAskSocket: WebSocket? = null

    private companion object {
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

        // CLOSED reasons the relay gives for failures that may pass on their own.
        private val TRANSIENT_CLOSED = setOf("error: database error", "error: query timed out")

        // Subscriptions that are asked again after an error.
        private val RETRY_ON_ERROR = setOf(SUB_DELETES, SUB_MY_DELETES, SUB_REACTIONS, SUB_DM_RX,
            SUB_LIVE, SUB_TYPING, SUB_EDITS, SUB_DM_EDITS, SUB_GROUP, SUB_PERMS, SUB_KAGE_HOST)
    }
}
