package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * The relay connection: one WebSocket carrying all the Nostr traffic, plus the state flows
 * the UI reads from it.
 */
class RelayClient {

    private val keys: Keys
    private val _status: MutableStateFlow<RelayStatus>
    private val _planUsage: MutableStateFlow<PlanUsage?>
    private val _notes: MutableStateFlow<List<TurnNote>>
    private val _zh: MutableStateFlow<Map<String, String>>
    private var zhPublish: Job? = null
    private val _permEvents: MutableStateFlow<List<Event>>
    val permEvents: StateFlow<List<Event>>
    val kageRoles: MutableStateFlow<Map<String, String>>
    val kageHosts: MutableStateFlow<HostRoster>
    val deleted: StateFlow<Set<String>>
    val typing: StateFlow<Map<String, Long>>
    val channels: StateFlow<Map<String, String>>
    val channelMembers: StateFlow<Map<String, Set<String>>>
    val mainChannelName: StateFlow<String>
    val removed: StateFlow<Set<String>>
    val dms: StateFlow<Map<String, List<String>>>
    val agentProfiles: StateFlow<Set<String>>
    val agentOwners: StateFlow<Map<String, String>>
    val owned: StateFlow<Map<String, Long>>
    val archived: StateFlow<Set<String>>
    val usageProblem: StateFlow<Pair<String, Long>>
    private val hostBackground: HashMap<String, Pair<Long, List<PlanUsage.Background>>>
    val kageUsage: StateFlow<PlanUsage>
    val kageUsageProblem: StateFlow<Pair<String, Long>>
    val edits: StateFlow<Map<String, Event>>
    val dmMessages: StateFlow<Map<String, List<Event>>>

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

    private var removedTold = false
    private val scope: CoroutineScope
    private val lock: Any
    private var ws: WebSocket? = null
    private var wanted = false
    private var attempt = 0
    private var reconnectJob: Job? = null
    val noMoreOlder: StateFlow<Boolean>
    val noMoreOlderIn: StateFlow<Set<String>>
    val olderFailedIn: StateFlow<Set<String>>
    val waitingHistory: StateFlow<List<Event>>
    val waitingLoaded: StateFlow<Boolean>

    @Volatile
    private var catchUpFrom: Long = 0L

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
                    listOf(listOf("d", "example-ai-progress-zh")),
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

    private fun usageSigners(): Set<String> =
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
}
