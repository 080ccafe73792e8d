package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket

class RelayClient {
    private lateinit var keys: Keys
    private lateinit var readClientId: String

    private lateinit var messages: StateFlow<List<Event>>

    private val _members = MutableStateFlow<Set<String>>(emptySet())
    private val members: StateFlow<Set<String>> = _members.asStateFlow()

    // Read cursor per context, published NIP-44 encrypted to our own key.
    private val _readMarks = MutableStateFlow<Map<String, Long>>(emptyMap())

    // Extra contexts of our own that are always kept in the published read state.
    @Volatile private var ownReadKeys = emptySet<String>()

    // Debounce for the read-state publish — one kind-30078 per burst, not per message.
    private var readPublish: Job? = null

    private val _deleted = MutableStateFlow<Set<String>>(emptySet())     // ids of our own deleted DM messages
    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _channelMembers = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    private val channelMembers: StateFlow<Map<String, Set<String>>> = _channelMembers.asStateFlow()
    private lateinit var mainChannelName: StateFlow<String>
    private val _removed = MutableStateFlow<Set<String>>(emptySet())     // members removed from the relay
    private val membershipAt = HashMap<String, Long>()
    @Volatile private var rawMembers: Set<String> = emptySet()
    @Volatile private var rawChannelMembers: Map<String, Set<String>> = emptyMap()
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val _dmMessages = MutableStateFlow<Map<String, List<Event>>>(emptyMap())
    private val dmMessages = _dmMessages.asStateFlow()
    @Volatile private var onNewDm: ((String, Event) -> Unit)? = null
    @Volatile private var nip43Live = false
    private lateinit var scope: CoroutineScope
    private val lock = Any()
    private var ws: WebSocket? = null
    @Volatile private var historyLoaded = false
    private var rxRefresh: Job? = null   // coalesces follow-up reaction fetches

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

}
