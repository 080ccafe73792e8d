package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient

/**
 * The optional stores are nullable, and each one that is null turns its feature off. With no seen
 * store the ledger starts empty, and with no archive store nothing is restored.
 */
class RelayClient(private val keys: Keys, private val http: OkHttpClient,
                  private val seenStore: SeenStore? = null,
                  private val archiveStore: ArchiveStore? = null,
                  /** catch-up floor store; null = no catch-up. */
                  private val catchUpStore: CatchUpStore? = null,
                  private val readClientId: String = "example-ai-android") {
    private val _status = MutableStateFlow(RelayStatus.DISCONNECTED)
    val status: StateFlow<RelayStatus> = _status
    private val _detail = MutableStateFlow("")
    val detail: StateFlow<String> = _detail
    private val _messages = MutableStateFlow<List<Event>>(emptyList())
    val messages: StateFlow<List<Event>> = _messages
    private val _voids = MutableStateFlow<List<Event>>(emptyList())
    val voids: StateFlow<List<Event>> = _voids
    private val _profiles = MutableStateFlow<Map<String, Profile>>(emptyMap())
    val profiles: StateFlow<Map<String, Profile>> = _profiles
    private val _members = MutableStateFlow<Set<String>>(emptySet())
    private val members: StateFlow<Set<String>> = _members
    private val _reactions = MutableStateFlow<Map<String, Reaction>>(emptyMap())
    private val reactions: StateFlow<Map<String, Reaction>> = _reactions
    // loaded synchronously from the seen store, if there is one.
    private val _seenLedger = MutableStateFlow<Map<String, Set<String>>>(seenStore?.load() ?: emptyMap())
    val seenLedger: StateFlow<Map<String, Set<String>>> = _seenLedger
    private val _turns = MutableStateFlow<List<Turn>>(emptyList())
    val turns: StateFlow<List<Turn>> = _turns
    // run metrics keyed by turn.
    private val _metrics = MutableStateFlow<Map<String, TurnMetric>>(emptyMap())
    val metrics: StateFlow<Map<String, TurnMetric>> = _metrics
    private val _readMarks = MutableStateFlow<Map<String, Long>>(emptyMap())
    // own read-mark keys; read from other threads.
    @Volatile private var ownReadKeys: Set<String> = emptySet()
    val readMarks: StateFlow<Map<String, Long>> = _readMarks

    private val _planUsage = MutableStateFlow<PlanUsage?>(null)
    private val _weekChangedAt = MutableStateFlow(0L)
    val weekChangedAt: StateFlow<Long> = _weekChangedAt
    val planUsage: StateFlow<PlanUsage?> = _planUsage

    private val _notes = MutableStateFlow<List<TurnNote>>(emptyList())
    val notes: StateFlow<List<TurnNote>> = _notes

    private val _notesAt = MutableStateFlow(0L)
    val notesAt: StateFlow<Long> = _notesAt

    private val _zh = MutableStateFlow<Map<String, String>>(emptyMap())
    val zh: StateFlow<Map<String, String>> = _zh

    private val _topics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val topics: StateFlow<List<ChannelTopic>> = _topics

    private val _dmTopics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val dmTopics: StateFlow<List<ChannelTopic>> = _dmTopics

    private val _live = MutableStateFlow(LiveState())
    val live: StateFlow<LiveState> = _live

    @Volatile private var foreground = true
    /**
     * This map is concurrent because it can be updated off the main thread while foreground is
     * toggled.
     */
    private val heardInBackground = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    /**
     * This holds a count and a timestamp and starts at zero for both.
     */
    private val _liveHeard = MutableStateFlow(0 to 0L)
    val liveHeard: StateFlow<Pair<Int, Long>> = _liveHeard

    private val _controlResults = MutableStateFlow<Map<String, String>>(emptyMap())
    val controlResults: StateFlow<Map<String, String>> = _controlResults
    private val deletedTurns = DeletedTurns()

    private val _stoppedNotes = MutableStateFlow<Map<String, StoppedNote>>(emptyMap())
    val stoppedNotes: StateFlow<Map<String, StoppedNote>> = _stoppedNotes
    private val _pcMemories = MutableStateFlow<Map<String, PcMemory>>(emptyMap())
    val pcMemories: StateFlow<Map<String, PcMemory>> = _pcMemories
    private val _pcAsks = MutableStateFlow<Map<String, Pair<Long, String>>>(emptyMap())
    val pcAsks: StateFlow<Map<String, Pair<Long, String>>> = _pcAsks

    private val _threadSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    val threadSeen: StateFlow<Map<String, Long>> = _threadSeen

    // taskBoard exposes the shown board, not _taskBoard.
    private val _taskBoard = MutableStateFlow<TaskBoard?>(null)
    private val _boardShown = MutableStateFlow<TaskBoard?>(null)
    val taskBoard: StateFlow<TaskBoard?> = _boardShown
    private var cancelledRows: Map<String, Long> = emptyMap()
    private val _winTasks = MutableStateFlow<WinTasks?>(null)
    private var archivedAt = 0L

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

    // republish the kage host roster whenever the role map changes, skipping the initial value
    init {
        scope.launch {
            // The mapping runs under the shared lock so the role map and winTaskParts are read as
            // one consistent snapshot; distinctUntilChanged then drop(1) means kageHosts is
            // written only when the computed roster changes after the first value.
            kageRoles.map { roles ->
                synchronized(lock) {
                    val m = mutableMapOf<String, String>()
                    val rn = mutableMapOf<String, String>()
                    winTaskParts.forEach { (d, mm) ->
                        mm.values.forEach { pp ->
                            pp.rid?.let { rid -> val c = rid.indexOf('-'); if (c > 0) rn[d + '\u0000' + c] = rid.substring(c + 1) }
                        }
                    }
                    // Roles whose date and id have no matching entry in rn are skipped, so a role
                    // without a known name never reaches the roster.
                    roles.forEach { (rid, r) ->
                        val name = rn[r.date + '\u0000' + rid] ?: return@forEach
                        val slug = name.trim().lowercase()
                        // The slug is trimmed and lowercased, so a name of "  Alpha " becomes
                        // "KAGE-alpha". A blank name gives an empty host name, and that role is
                        // skipped.
                        var hn = if (slug.isEmpty()) "" else "KAGE-$slug"
                        // The name is capped at 64 characters and trimmed again, since the cut can
                        // leave trailing whitespace. A result that ends up empty is dropped below.
                        if (hn.length > 64) hn = hn.take(64).trim()
                        if (hn.isEmpty()) return@forEach
                        // The first role seen for a host fixes its date. A later role for the same
                        // host replaces the name only when its date matches, so for one host with
                        // dates D1 then D2, only D1 names are kept.
                        val d = m.getOrPut(r.host) { r.date }
                        if (d == r.date) m[r.host] = hn
                    }
                    // Host names are deduplicated into a set, while the hosts list follows the
                    // insertion order of m.
                    HostRoster(m.values.toSet(), "", m.entries.map { it.key })
                }
            }.distinctUntilChanged().drop(1).collect { kageHosts.value = it }
        }
    }

}
