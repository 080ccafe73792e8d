package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * requestedProfiles has its own monitor, while lock guards ws.
 */
class RelayClient(private val keys: Keys) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()

    private var profileSub = 0
    private val requestedProfiles = HashSet<String>()

    private val _channels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _dms = MutableStateFlow<Map<String, List<String>>>(emptyMap())

    private var ws: WebSocket? = null

    private val _waitingHistory = MutableStateFlow<List<Event>>(emptyList())
    private val _waitingLoaded = MutableStateFlow(false)

    @Volatile
    private var waitingAsked = false

    // Delay before a failed waiting-history pass is retried
    @Volatile
    private var waitingRetryMs = 60_000L

    // Lower bound (seconds) of the next waiting-history pass
    @Volatile
    private var waitingFrom = 0L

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
                from, Waiting::looksAnswer) ?: return@launch failedWaiting("his")

            // Merging with the earlier history and deduplicating by id lets the hour of overlap
            // between passes repeat events harmlessly.
            val known = (_waitingHistory.value + named + inDms + his).distinctBy { it.id }

            val open = Waiting.ofChats(emptyList(), emptyMap(), known,
                _channels.value.keys, _dms.value, me)

            // Events referencing the open notes or their thread roots
            val voids = open.flatMap { listOfNotNull(it.id, threadRoot(it)) }.distinct().chunked(20).flatMap { ids ->
                allPages({ baseFilter().put("#e", JSONArray(ids)) },
                    1793635200L, Waiting::looksVoid) ?: return@launch failedWaiting("voids")
            }
            // Events quoting the open notes
            val proxies = open.map { it.id }.chunked(20).flatMap { ids ->
                allPages({ baseFilter().put("#q", JSONArray(ids)) },
                    1793635200L, Choices::looksProxy) ?: return@launch failedWaiting("proxies")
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
}
