/*
 * Runs the phone side of a QR-code pairing handshake over a relay WebSocket. It derives an
 * ephemeral key, a conversation key, a session id, a comparison code and an expected transcript
 * hash from the scanned URI, then subscribes and sends an encrypted offer. Incoming events from
 * the source key are filtered, decrypted and dispatched. The received private key reaches
 * onIdentity only after three things have happened, in any order: the peer's transcript hash
 * matches, the user confirms, and a payload arrives. Progress is published through a StateFlow,
 * and message handling, confirm and deny all lock on the session object.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Bech32
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import com.syvilix.buzzassistant.nostr.ecdhX

import fr.acinq.secp256k1.Secp256k1

import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * expectedOwner is the public key hex that the imported key must derive to; a key for any other
 * identity is rejected.
 */
class PairingSession(
    private val uri: PairingUri,
    private val http: OkHttpClient,
    private val expectedOwner: String = Config.LUCAS,
    /** Receives the raw 32-byte private key to persist. */
    private val onIdentity: (ByteArray) -> Unit,
) {
    /**
     * Starts as Connecting, moves to Compare once the socket opens, and ends as either Done or
     * Failed.
     */
    private val _state = MutableStateFlow<PairingState>(PairingState.Connecting)
    val state: StateFlow<PairingState> = _state

    // Fresh ephemeral identity per pairing.
    private val eph = Keys.generatePrivate()
    private val me = Keys(eph)
    private val myPub = Hex.decode(me.pubkeyHex)
    /**
     * The same key encrypts outgoing messages and decrypts incoming ones, and it pairs the
     * ephemeral private key with the source's public key.
     */
    private val convKey = Nip44.conversationKey(eph, uri.sourcePub)
    private val sessionId = PairingCrypto.sessionId(uri.secret)
    /**
     * Mixes the ECDH x-coordinate with the URI secret, and it feeds both the displayed code and
     * the transcript hash.
     */
    private val sasInput = PairingCrypto.sasInput(ecdhX(eph, uri.sourcePub), uri.secret)
    private val sas = PairingCrypto.sasCode(sasInput)
    private val expectedTranscript =
        PairingCrypto.transcriptHash(sessionId, uri.sourcePub, myPub, sasInput, uri.secret)
    private val sourceHex = Hex.encode(uri.sourcePub)

    /**
     * Holds the ids of events that were already decrypted, so a redelivered event is not handled
     * twice.
     */
    private val processed = HashSet<String>()
    private var transcriptOk = false
    private var userConfirmed = false
    /**
     * Keeps the still-encrypted first payload until both transcriptOk and userConfirmed are true.
     */
    private var bufferedPayload: String? = null
    private var ws: WebSocket? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun start() {
        val req = Request.Builder().url(uri.relay).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(socket: WebSocket, response: Response) {
                val filter = JSONObject()
                    .put("kinds", JSONArray().put(KIND))
                    .put("#p", JSONArray().put(me.pubkeyHex))
                // Asks the relay only for KIND events tagged with this session's ephemeral pubkey.
                socket.send("""["REQ","pair",$filter]""")
                send(JSONObject().put("type", "offer").put("version", 1)
                    .put("session_id", Hex.encode(sessionId)))
                // The code is shown, but the peer's transcript is not verified yet.
                _state.value = PairingState.Compare(sas, false)
            }

            override fun onMessage(socket: WebSocket, text: String) {
                // Locks alongside confirm and deny so the flags and the buffer change under one
                // lock; any parse or handling exception drops that frame silently.
                synchronized(this@PairingSession) {
                    try {
                        handle(socket, JSONArray(text))
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onFailure(socket: WebSocket, t: Throwable, response: Response?) {
                // A failure that arrives after success, such as from the delayed close, must not
                // overwrite Done.
                if (_state.value !is PairingState.Done)
                    fail(zhEn("连不上配对中继：${t.message}", "Can't reach the pairing relay: ${t.message}"))
            }
        })
        scope.launch {
            delay(SESSION_TIMEOUT_MS)
            // Fires 120 s after start and does nothing if the session already ended either way.
            if (_state.value !is PairingState.Done && _state.value !is PairingState.Failed) {
                send(JSONObject().put("type", "abort").put("reason", "timeout"))
                fail(zhEn("超时（${SESSION_TIMEOUT_MS / 1000} 秒），请在电脑上重新生成二维码",
                    "Timed out (${SESSION_TIMEOUT_MS / 1000} s). Please make a new QR code on the PC"))
            }
        }
    }

    private fun handle(socket: WebSocket, a: JSONArray) {
        when (a.optString(0)) {
            "AUTH" -> {
                // Answers the relay's auth challenge with a kind 22242 event signed by the
                // ephemeral key, carrying the relay URL and the challenge.
                val auth = Event.sign(me, 22242,
                    listOf(listOf("relay", uri.relay), listOf("challenge", a.getString(1))), "")
                socket.send("""["AUTH",${auth.toJson()}]""")
            }
            "EVENT" -> onEvent(Event.parse(a.getJSONObject(2)))
        }
    }

    private fun onEvent(ev: Event) {
        // Drops wrong kinds, other authors and events already handled.
        if (ev.kind != KIND || ev.pubkey != sourceHex || ev.id in processed) return
        if (ev.tagValues("p").none { it == me.pubkeyHex }) return
        if (!validSignature(ev)) return
        // Rejects content outside these length bounds before any decryption is attempted.
        if (ev.content.length !in 132..87472) return
        val msg = try {
            JSONObject(Nip44.decrypt(ev.content, convKey))
        } catch (e: Exception) {
            return
        }
        // Recorded only after decryption succeeds.
        processed.add(ev.id)

        when (msg.optString("type")) {
            "sas-confirm" -> {
                // Only the first matching confirmation is acted on.
                if (transcriptOk) return
                // The peer must echo the same transcript hash; anything else aborts the session.
                val got = try {
                    Hex.decode(msg.getString("transcript_hash"))
                } catch (e: Exception) {
                    return
                }
                // Compares the hashes in constant time; a mismatch also discards any buffered
                // payload so it can never be imported.
                if (!MessageDigest.isEqual(got, expectedTranscript)) {
                    bufferedPayload = null
                    send(JSONObject().put("type", "abort").put("reason", "sas_mismatch"))
                    fail(zhEn("核对失败（transcript 不一致），已中止。可能有人在中间捣乱，请重新配对。",
                        "Verification failed (transcript mismatch), stopped. Someone may be interfering; please pair again."))
                    return
                }
                transcriptOk = true
                _state.value = PairingState.Compare(sas, true)
                tryImport()
            }
            "payload" -> {
                // The first payload wins and later ones are ignored; it is decrypted again in
                // tryImport.
                if (bufferedPayload == null) bufferedPayload = ev.content
                tryImport()
            }
            "abort" -> fail(zhEn("电脑端取消了配对（${msg.optString("reason")}）",
                "The PC cancelled pairing (${msg.optString("reason")})"))
        }
    }

    /** Marks the codes as confirmed by the user. */
    fun confirm() {
        // Works whether the user confirms before or after the peer's transcript arrives.
        synchronized(this) {
            userConfirmed = true
            tryImport()
        }
    }

    /** Aborts the pairing unless it has already finished. */
    fun deny() {
        synchronized(this) {
            if (_state.value !is PairingState.Done) {
                send(JSONObject().put("type", "abort").put("reason", "user_denied"))
                fail(zhEn("已取消", "Cancelled"))
            }
        }
    }

    private fun tryImport() {
        // The Done check stops a second import when more calls arrive later.
        if (!transcriptOk || !userConfirmed || _state.value is PairingState.Done) return
        val ciphertext = bufferedPayload ?: return
        // Cleared before decrypting, so a failed import is not retried with the same ciphertext.
        bufferedPayload = null
        try {
            val body = JSONObject(Nip44.decrypt(ciphertext, convKey))
            val payloadType = body.getString("payload_type")
            val payload = body.getString("payload")
            // The payload is either a bare nsec or a JSON object carrying one.
            val nsec: String = when (payloadType) {
                "nsec" -> payload
                "custom" -> JSONObject(payload).getString("nsec")
                else -> throw IllegalArgumentException(zhEn(
                    "不支持的内容类型 $payloadType",
                    "Unsupported content type $payloadType"))
            }
            // Encrypted keys are refused before the Bech32 decode is attempted.
            if (nsec.startsWith("ncryptsec")) throw IllegalArgumentException(
                zhEn("收到的是加密私钥（ncryptsec），这个版本还不支持",
                    "Received an encrypted private key (ncryptsec); this version doesn't support it yet"))
            val priv = Bech32.decode("nsec", nsec)
            // Requires exactly 32 bytes that also form a valid secp256k1 secret key.
            require(priv.size == 32 && Secp256k1.secKeyVerify(priv)) { zhEn("私钥格式不对", "Invalid private key") }
            val owner = Keys(priv).pubkeyHex
            // The public key derived from the received key must equal expectedOwner.
            require(owner == expectedOwner) { zhEn("收到的不是 Robin 的主 ID，已拒绝", "This isn't Robin's main ID, rejected") }
            onIdentity(priv)
            // Zeroed right after the callback, so onIdentity must copy the bytes if it keeps them.
            priv.fill(0)
            send(JSONObject().put("type", "complete").put("success", true))
            _state.value = PairingState.Done
            close()
        } catch (e: Exception) {
            // Any exception in the import tells the peer success is false and shows the
            // exception's message.
            send(JSONObject().put("type", "complete").put("success", false))
            fail(e.message ?: zhEn("导入失败", "Import failed"))
        }
    }

    private fun validSignature(ev: Event): Boolean {
        return Event.verified(ev)
    }

    private fun send(msg: JSONObject) {
        val ev = Event.sign(me, KIND, listOf(listOf("p", sourceHex)), Nip44.encrypt(msg.toString(), convKey))
        // Before start sets ws, the message is silently dropped.
        ws?.send("""["EVENT",${ev.toJson()}]""")
    }

    private fun fail(why: String) {
        ErrorLog.write("pairing failed: $why")
        _state.value = PairingState.Failed(why)
        close()
    }

    private fun close() {
        // The delay gives queued complete or abort events time to go out before the normal 1000
        // close.
        scope.launch { delay(1500); ws?.close(1000, null) }
    }

    private companion object {
        /**
         * Used both in the subscription filter and for every event this session sends.
         */
        const val KIND = 24134
        const val SESSION_TIMEOUT_MS = 120_000L
    }
}
