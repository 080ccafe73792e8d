package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Talks to the Buzz relay over the Nostr wire protocol.
 */
class RelayClient(
    private val spaces: SpaceRepository,
    private val bus: MessageBus,
    private val events: EventBus,
) {
    private val http = OkHttpClient.Builder()
        .dns(Dns.SYSTEM)
        .protocols(listOf(Protocol.HTTP_1_1))
        .pingInterval(240, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    // The relay's own pubkey, read from its NIP-11 document on first use
    @Volatile
    private var relaySelf: String? = null

    /**
     * SupervisorJob keeps one failed request from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var ws: WebSocket? = null
    private var connectedFor: String? = null   // pubkey currently connected as
    private var connecting: String? = null // pubkey a connect is in flight for
    private val connectGen = AtomicInteger(0)
    private var backoffMs = 2_000L

    // Per-channel buffer of pending events.
    private val pendThreads = mutableMapOf<String, MutableList<Event>>()

    // Asks the relay for its archive event, if the socket is still the current one.
    private fun askArchived(socket: WebSocket) {
        scope.launch {
            // The pubkey is cached only on success, so a failed read is retried on the next ask.
            val self = relaySelf ?: readRelaySelf()?.also { relaySelf = it } ?: return@launch
            // The NIP-11 fetch may outlast the socket, so a request is dropped if the socket has
            // since been replaced.
            if (synchronized(lock) { ws } != socket) return@launch
            req(
                socket, "archived", JSONObject()
                    .put("kinds", JSONArray().put(13535))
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

}
