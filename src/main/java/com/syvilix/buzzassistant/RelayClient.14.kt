package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of a larger class that handles the relay connection.
// This section covers the logic that sorts each incoming relay event by kind and
// updates the matching state. The members listed below are declared in other sections:
//   private var catchUpSavedAt: Long
//   private var catchUpOldest: Long
//   private var catchUpSub: String
//   internal fun keepHostBackground(ev: Event, list: List<PlanUsage.Background>): List<PlanUsage.Background>
//   private fun requestProfiles(socket: WebSocket, pubkeys: Collection<String>)
//   private fun trustedArchive(ev: Event): Boolean
//   private fun watchDeletes(socket: WebSocket)
//   private fun req(socket: WebSocket, sub: String, filters: Any)
//   private fun watchDms(socket: WebSocket)
class RelayClient(
    private val keys: Keys,
    // Local caches; null when no store is available.
    private val seenStore: SeenStore?,
    private val archiveStore: ArchiveStore?,
) {

    // Short per-launch id, used in this client's own read-state d-tag.
    private val readClientId =
        java.util.UUID.randomUUID().toString().take(8)
    private val _status = MutableStateFlow(RelayStatus.IDLE)
    val status: StateFlow<RelayStatus> get() = _status

    private val _messages = MutableStateFlow<List<Event>>(emptyList())
    val messages: StateFlow<List<Event>> get() = _messages

    // Void-marked lines, gathered separately from the chat timeline.
    private val _voids = MutableStateFlow<List<Event>>(emptyList())
    val voids: StateFlow<List<Event>> get() = _voids

    private val _profiles = MutableStateFlow<Map<String, Profile>>(emptyMap())
    val profiles: StateFlow<Map<String, Profile>> get() = _profiles

    // The main channel's roster (kind 39002), minus hidden agents and removed members.
    private val _members = MutableStateFlow<Set<String>>(emptySet())
    val members: StateFlow<Set<String>> get() = _members

    // Emoji reactions (kind 7), keyed by the reaction's event id.
    private val _reactions = MutableStateFlow<Map<String, Reaction>>(emptyMap())
    val reactions: StateFlow<Map<String, Reaction>> get() = _reactions

    // Seen ledger: message id -> pubkeys that reacted to it with 👀 or 💬.
    private val _seenLedger = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val seenLedger: StateFlow<Map<String, Set<String>>> get() = _seenLedger

    // Agent turns (kind 44200) in the main channel.
    private val _turns = MutableStateFlow<List<Turn>>(emptyList())
    val turns: StateFlow<List<Turn>> get() = _turns

    // Decrypted turn metrics, by event id.
    private val _metrics = MutableStateFlow<Map<String, TurnMetric>>(emptyMap())
    val metrics: StateFlow<Map<String, TurnMetric>> get() = _metrics

    // Read marks merged from every read-state blob.
    private val _readMarks = MutableStateFlow<Map<String, Long>>(emptyMap())
    val readMarks: StateFlow<Map<String, Long>> get() = _readMarks

    // Keys that came from this client's own read-state blob.
    @Volatile
    private var ownReadKeys: Set<String> = emptySet()
    private val _planUsage = MutableStateFlow<PlanUsage?>(null)
    val planUsage: StateFlow<PlanUsage?> get() = _planUsage
    private var planUsageEventAt = 0L

    // When the weekly percentage last changed (the usage's updatedAt); 0 until a change is seen.
    private val _weekChangedAt = MutableStateFlow(0L)
    val weekChangedAt: StateFlow<Long> get() = _weekChangedAt

    // Live agent turn notes, replaced only by a newer bundle.
    private val _notes = MutableStateFlow<List<TurnNote>>(emptyList())
    val notes: StateFlow<List<TurnNote>> get() = _notes
    private val _notesAt = MutableStateFlow(0L)
    // Turn-note translations by id.
    private val _zh = MutableStateFlow<Map<String, String>>(emptyMap())
    val translations: StateFlow<Map<String, String>> get() = _zh

    // Channel topics, replaced only by a newer blob.
    private val _topics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val topics: StateFlow<List<ChannelTopic>> get() = _topics
    @Volatile
    private var topicsAt = 0L

    // DM topics, replaced only by a newer blob.
    private val _dmTopics = MutableStateFlow<List<ChannelTopic>>(emptyList())
    val dmTopics: StateFlow<List<ChannelTopic>> get() = _dmTopics
    @Volatile
    private var dmTopicsAt = 0L

    @Volatile
    private var foreground = false
    @Volatile
    private var usageHeardAt = 0L
    @Volatile
    private var turnsHeardAt = 0L

    // Events heard while in the background, counted per kind.
    private val heardInBackground = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    private val deletedTurns = DeletedTurns()
    private val _pcMemories = MutableStateFlow<Map<String, PcMemory>>(emptyMap())
    private val _threadSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    // Partial win-task blobs, joined per host.
    private val winTaskParts = HashMap<String, WinTasks.Joiner>()
    private val _mentionSeen = MutableStateFlow<Map<String, Long>>(emptyMap())
    private var mentionOpenedOld: Set<String> = emptySet()
    private val _mentionOpened = MutableStateFlow<Set<String>>(emptySet())
    private val _synced = MutableStateFlow<SyncedSettings?>(null)
    val synced: StateFlow<SyncedSettings?> get() = _synced
    private val _permEvents = MutableStateFlow<List<com.syvilix.buzzassistant.nostr.Event>>(emptyList())
    val permEvents: MutableStateFlow<List<com.syvilix.buzzassistant.nostr.Event>> get() = _permEvents

    // Ids removed by kind-5 deletes.
    private val _deleted = MutableStateFlow<Set<String>>(emptySet())
    val deleted: StateFlow<Set<String>> get() = _deleted

    // Who is typing: pubkey -> last heard (epoch ms) from kind 20002.
    private val _typing = MutableStateFlow<Map<String, Long>>(emptyMap())
    val typing: StateFlow<Map<String, Long>> get() = _typing

    // Channel id -> channel name.
    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    val channels: StateFlow<Map<String, String>> get() = _channels

    // Channel id -> its members, from kind 39002.
    private val _channelMembers = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    private val _mainChannelName = MutableStateFlow("")
    @Volatile
    private var mainChannelNameAt = 0L
    private val _removed = MutableStateFlow<Set<String>>(emptySet())
    @Volatile
    private var rawMembers: Set<String> = emptySet()
    @Volatile
    private var rawChannelMembers: Map<String, Set<String>> = emptyMap()
    // DM id -> its participants.
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    // Pubkeys whose profile carries an auth tag.
    private val _agentProfiles = MutableStateFlow<Set<String>>(emptySet())
    val agentProfiles: StateFlow<Set<String>> get() = _agentProfiles
    private val _agentOwners = MutableStateFlow<Map<String, String>>(emptyMap())
    val agentOwners: StateFlow<Map<String, String>> get() = _agentOwners

    // Agent pubkey -> createdAt of the newest profile that names this owner.
    private val _owned = MutableStateFlow<Map<String, Long>>(emptyMap())

    // Archived pubkeys (kind 13535), later-wins by createdAt.
    private val _archived = MutableStateFlow<Set<String>>(emptySet())
    private var archivedAt = 0L

    // Last usage failure: (reason, at).
    private val _usageProblem = MutableStateFlow<Pair<String, Long>?>(null)

    // The host's usage, kept apart from the PC's own.
    private val _kageUsage = MutableStateFlow<PlanUsage?>(null)
    private val _kageUsageProblem = MutableStateFlow<Pair<String, Long>?>(null)

    private val _edits = MutableStateFlow<Map<String, Event>>(emptyMap()) // rootId -> newest replacement

    /** Called for each new message in the main channel that was not sent by this account. */
    @Volatile
    var onNewMessage: ((Event) -> Unit)? = null

    /** Called when an event arrives on the "kagehost" subscription. */
    @Volatile
    var onKageHostStatus: (() -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var ws: WebSocket? = null
    @Volatile
    private var historyLoaded = false
    private val myChannels: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile
    private var myChannelsLoaded = false
    private var olderGot = 0
    private var olderOldest = Long.MAX_VALUE
    @Volatile
    private var olderSub = ""
    private val searches = ConcurrentHashMap<String, Pair<MutableList<Event>, CompletableDeferred<Unit>>>()
    @Volatile
    private var lastSeenAt = 0L
    private var catchUpGot = 0

    // Routes one incoming relay event by kind into the matching state.
    private fun onEvent(socket: WebSocket, sub: String, raw: Event) {
        if (!foreground) heardInBackground.merge(raw.kind, 1, Int::plus)
        if (sub == "usage") {
            // Clamps to the local clock, so an event stamped in the future cannot push the
            // heard-at mark ahead of now. The mark only moves forward.
            usageHeardAt = maxOf(usageHeardAt, minOf(raw.createdAt, System.currentTimeMillis() / 1000))
        }
        if (raw.kind == 9 && (sub == "msgs" || sub == "dmmsgs" || sub == catchUpSub)) {
            // Same clamp for chat lines. lastSeenAt is the newest message time heard on the live,
            // DM or catch-up subscriptions.
            lastSeenAt = maxOf(lastSeenAt, minOf(raw.createdAt, System.currentTimeMillis() / 1000))
            // Saves the catch-up point at most about once a minute, however fast messages arrive.
            if (System.currentTimeMillis() / 1000 - catchUpSavedAt >= 60L) saveCatchUp()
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
            13535 -> if (trustedArchive(ev)) {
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
                    if (now - (_typing.value[ev.pubkey] ?: 0L) >= 3000L) {
                        _typing.value = _typing.value + (ev.pubkey to now)
                    }
                }
            }
            24200 -> onLive(ev)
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
                if (ev.tag("d")?.getOrNull(1) == "owner-ai-progress") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-progress-zh") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-win-tasks-ask") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-thread-seen") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-task-board") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "kage-waiting-ignored") {
                    val plain = try {
                        Nip44.decrypt(ev.content, keys.conversationKey(keys.pubkeyHex))
                    } catch (e: Exception) {
                        return
                    }
                    val seen = ReadState.parseSeen(plain) ?: return
                    mergeIgnored(seen)
                    return
                }
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-settings") {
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
                if (ev.pubkey == keys.pubkeyHex && ev.tag("d")?.getOrNull(1) == "owner-ai-channel-topics") {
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
                if (sub == "mychans" && keys.pubkeyHex in m && d != Config.CHANNEL &&
                    myChannels.add(d) && myChannelsLoaded
                ) {
                    requestChannelMeta(socket)
                }
            }
            40003 -> applyEdit(ev)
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
            44100, 44101 -> if (sub == "membernotes") {
                val mine = JSONObject().put("kinds", JSONArray().put(39002))
                    .put("#p", JSONArray().put(keys.pubkeyHex))
                req(socket, "mychans", mine)
                // Ask again after 2 s if still connected on the same socket.
                scope.launch {
                    delay(2000L)
                    val current = synchronized(lock) { ws }
                    if (current === socket && _status.value == RelayStatus.CONNECTED) {
                        req(socket, "mychans", mine)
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

}
