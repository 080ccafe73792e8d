package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

class RelayClient(
    private val keys: Keys,
    private val scope: CoroutineScope
) {
    @Volatile private var dmsLoadedOnce = false
    @Volatile private var dmRxLoadedOnce = false
    @Volatile private var resumeFrom: Long = 0  // after a first load, message subscriptions ask only from here
    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap()) // every chat seen
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap()) // dm id → peers (for this keypair)
    private val lock = Any()
    private var ws: WebSocket? = null
    private val myChannels = ConcurrentHashMap.newKeySet<String>()
    private val emptyQueue = ArrayDeque<String>()
    private var emptyAsking = false
    private val _histNotes = MutableStateFlow<Map<String, String>>(emptyMap()) // chat → load result note
    @Volatile private var histId: String? = null
    @Volatile private var histGot = 0
    @Volatile private var histSub: String = ""
    private var histSeq = 0
    private val lastReq = ConcurrentHashMap<String, String>()
    private val retries = ConcurrentHashMap<String, Int>()
    private val retryPending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val bulkLock = Any()
    @Volatile private var bulkOut: String? = null
    @Volatile private var bulkOutAt: Long = 0
    private var bulkTries = 0
    private var bulkWatch: Job? = null
    val dmLoadNote: StateFlow<String> = MutableStateFlow("")
    @Volatile private var dmsAsk: Job? = null
    @Volatile private var dmsAskSocket: WebSocket? = null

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
                        if (System.currentTimeMillis() - bulkOutAt < 8000) null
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
                .put("limit", 200)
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
                req(socket, "dmmsgs", groups.joinToString(",") { g ->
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

}
