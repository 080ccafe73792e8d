package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class RelayClient(private val keys: Keys) {

    private val _messages = MutableStateFlow<List<Event>>(emptyList())
    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    private val _dmMessages = MutableStateFlow<Map<String, List<Event>>>(emptyMap())

    private var ws: WebSocket? = null

    @Volatile private var historyLoaded = false

    /** Publishes a signed refresh request (kind 30078, d-tag REFRESH_D_TAG); returns the relay's OK flag. */
    suspend fun requestUsageRefresh(): Boolean = publish(
        Event.sign(
            keys, 30078, listOf(listOf("d", PlanUsage.REFRESH_D_TAG)),
            (System.currentTimeMillis() / 1000).toString(),
        )
    ).first

    @Volatile private var olderLoading = false
    private var olderGot = 0                // events delivered for the page in flight
    private var olderOldest = Long.MAX_VALUE
    private var olderUntil = 0L             // until: of the page in flight
    @Volatile private var olderChat = ""    // chat the page in flight is for

    /** Older history already walked, per chat id (Config.CHANNEL included): the
     *  next until: for that chat. */
    private val olderCursor = ConcurrentHashMap<String, Long>()

    private val _noMoreOlder = MutableStateFlow(false)

    // Per-DM counterpart: DM pages walk their own cursors and report the
    // end of their history separately.
    private val _noMoreOlderIn = MutableStateFlow<Set<String>>(emptySet())

    @Volatile private var olderSub = "older"  // sub id of the page in flight
    private var olderSeq = 0

    // Per-chat count of refused older-history pages; after 3 the chat is
    // added to _olderFailedIn and loadOlder stops asking for it.
    private val olderRefused = ConcurrentHashMap<String, Int>()

    private val _olderFailedIn = MutableStateFlow<Set<String>>(emptySet())

    private var searchSub = 0

    private val searches = ConcurrentHashMap<String, Pair<MutableList<Event>, CompletableDeferred<Unit>>>()
    private val refused = ConcurrentHashMap.newKeySet<String>()
    private val refusedNotMember = ConcurrentHashMap.newKeySet<String>()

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
            .put("until", olderUntil).put("limit", 100)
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
        if (olderGot != 0 && (!noneBefore || olderGot >= 100)) {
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
        if (n < 3) return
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
        req(s, "around", f)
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
            ?: (listOf(listOf(Config.CHANNEL)) + chatGroups(_dms.value.keys.toList(), _channels.value.keys.toList(), groupSize = 9))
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
}
