package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONArray

class RelayClient(private val keys: Keys) {
    private val http: OkHttpClient = OkHttpClient()

    private val _status = MutableStateFlow(RelayStatus.DISCONNECTED)

    private val _detail = MutableStateFlow("")

    @Volatile private var foreground = false

    @Volatile private var dmsLoadedOnce = false

    @Volatile private var dmRxLoadedOnce = false

    @Volatile private var connects = 0

    @Volatile private var readsLoaded = false

    @Volatile private var onAuthed: (() -> Unit)? = null

    @Volatile private var onRemoved: (() -> Unit)? = null

    // “not a relay member” 的 AUTH 拒绝连着两次才当作真被移除。
    private var notMemberAuths = 0

    // NIP-43 订阅已收到 EOSE。
    @Volatile private var nip43Live = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---- 连接状态 ----
    private val lock = Any()

    private var ws: WebSocket? = null

    private var authEventId: String? = null

    private var wanted = false

    private var attempt = 0

    private var reconnectJob: Job? = null

    @Volatile private var historyLoaded = false

    @Volatile private var myChannelsLoaded = false

    /**
     * Keyed by event id and completed by the matching OK, or with false when the connection drops.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Pair<Boolean, String>>>()

    // ---- 老消息懒加载 ----
    @Volatile private var olderLoading = false
    @Volatile private var olderSub = ""
    @Volatile private var olderChat = ""
    private val olderRefused = ConcurrentHashMap<String, Int>()

    // ---- 搜索 ----
    private val searches = ConcurrentHashMap<String, Pair<List<Event>, CompletableDeferred<Unit>>>()

    // 搜索还没完成就被 relay 以 CLOSED 拒绝的订阅。
    private val refused = ConcurrentHashMap.newKeySet<String>()

    // 其中因“不是频道成员”被拒的订阅。
    private val refusedNotMember = ConcurrentHashMap.newKeySet<String>()

    // 还在等频道资料的订阅；全部结束后才算已知全部聊天。
    private val metaWaiting = HashSet<String>()

    private var catchUpSub = ""

    @Volatile private var histGot = 0

    @Volatile private var histSub = ""

    // Retry counts for rate-limited or transiently closed REQs, per sub; cleared when the sub delivers its EOSE.
    private val retries = ConcurrentHashMap<String, Int>()

    @Volatile private var bulkOut: String? = null
    @Volatile private var bulkOutAt = 0L

    private val _dmLoadNote = MutableStateFlow("")

    private fun open() {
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
            pending.values.forEach { it.complete(false to "连接断开") }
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
                        if (onRemoved != null && msg.contains("not a relay member")) {
                            val twice = synchronized(lock) {
                                notMemberAuths++
                                notMemberAuths >= 2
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
                if (sub == "around") socket.send("[\"CLOSE\",\"around\"]")
                if (sub == "usage" && !foreground) socket.send("[\"CLOSE\",\"usage\"]")
                if (sub == "dmrx") dmRxLoadedOnce = true
                if (sub.startsWith("srch")) {
                    socket.send("[\"CLOSE\"," + Event.q(sub) + "]")
                    searches[sub]?.second?.complete(Unit)
                }
                if (sub == "msgs") {
                    historyLoaded = true
                    watchReactions(socket)
                    startCatchUp(socket)
                }
                if (sub == catchUpSub) catchUpPageDone(socket)
                if (sub == "mychans") {
                    myChannelsLoaded = true
                    requestChannelMeta(socket)
                }
                // remove() is true only if this sub was still waiting. chatsKnown runs once, when
                // the last awaited metadata sub finishes.
                if (metaWaiting.remove(sub) && metaWaiting.isEmpty()) chatsKnown(socket)
                retries.remove(sub)
                if (sub == "dmmsgs") {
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
                    if (msg == "restricted: not a channel member") refusedNotMember.add(sub)
                }
                searches[sub]?.second?.complete(Unit)
                if (sub == olderSub && olderLoading) {
                    olderLoading = false
                    olderPageRefused(msg)
                }
                if (sub == catchUpSub) nextCatchUpChats(socket)
                // && binds tighter than ||, so "mychans" always triggers chatsKnown. The
                // metaWaiting removal runs only for other subs.
                if (sub == "mychans" || metaWaiting.remove(sub) && metaWaiting.isEmpty()) chatsKnown(socket)
                if (sub == histSub) {
                    histDone(zhEn("伺服器拒绝：$msg", "Server refused: $msg"))
                    nextEmptyChat(socket)
                }
                if (sub == "dmmsgs") {
                    _dmLoadNote.value = zhEn("私聊载入被拒：$msg", "Loading DMs refused: $msg")
                    ErrorLog.write("dm messages closed: $msg")
                    fillEmptyChats(socket)
                }
                if (sub == "msgs") {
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

    companion object {
        private val TRANSIENT_CLOSED: Set<String> = emptySet()
        private val RETRY_ON_ERROR: Set<String> = emptySet()
    }
}
