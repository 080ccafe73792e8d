// Stand-in for the owner's phone in QR pairing (the default edition's first run). It is no phone: it
// makes a pairing link (nostrpair://…) for a relay it serves itself in plain mode (Relay.open: a public
// relay with no sign-in, as pairing relays are), prints it, puts it on the clipboard and shows it as a
// QR code in a window, so "From clipboard" or "Scan the screen" finds it. On the computer's offer it
// works out the same 6-digit code, prints it, confirms it and sends a key. The key is one of its own:
// it holds no owner's key, so the computer's import refuses it.
//
//   java -cp ... stubs.PhoneKt --port 7778 [--confirm-ms 3000] [--no-window]
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvilix.buzzassistant.PairingCrypto
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import com.syvilix.buzzassistant.nostr.ecdhX
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.net.URLEncoder
import java.nio.file.Files
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("--port")?.toInt() ?: 7778
    val relay = Relay(Files.createTempDirectory("phone-relay").toFile()).apply { open = true }
    hostServer(relay, "127.0.0.1", port).start(wait = false)
    val phone = Phone("ws://127.0.0.1:$port", arg("--confirm-ms")?.toLong() ?: 3000)
    phone.start()
    println("Pairing link: ${phone.uri}")
    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(phone.uri), null) }
        .onFailure { println("(not on the clipboard: ${it.message})") }
    if ("--no-window" !in args) runCatching {
        val m = QRCodeWriter().encode(phone.uri, BarcodeFormat.QR_CODE, 360, 360)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0 else 0xFFFFFF)
        JFrame("Stand-in phone").apply { add(JLabel(ImageIcon(img))); pack(); isVisible = true }
    }.onFailure { println("(no QR window: ${it.message})") }
    Thread.currentThread().join()
}

/** The phone's side of one pairing over the relay at [relayUrl]. */
class Phone(private val relayUrl: String, private val confirmMs: Long = 3000, private val http: OkHttpClient = OkHttpClient()) {
    private val priv = Keys.generatePrivate()
    private val source = Keys(priv)
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private val subscribed = CountDownLatch(1)
    val uri = "nostrpair://${source.pubkeyHex}?secret=${Hex.encode(secret)}&relay=${URLEncoder.encode(relayUrl, "UTF-8")}"
    /** The code worked out for the computer's offer. */
    @Volatile var code: String? = null
    /** The computer's last word: its complete or abort message. */
    @Volatile var answer: JSONObject? = null

    /** Connects and listens for the computer; returns once the relay holds the subscription. */
    fun start() {
        http.newWebSocket(Request.Builder().url(relayUrl).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val f = JSONObject().put("kinds", JSONArray().put(KIND)).put("#p", JSONArray().put(source.pubkeyHex))
                webSocket.send("""["REQ","pair",$f]""")
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val a = runCatching { JSONArray(text) }.getOrNull() ?: return
                when (a.optString(0)) {
                    "EOSE" -> subscribed.countDown()
                    "EVENT" -> runCatching { onEvent(webSocket, Event.parse(a.getJSONObject(2))) }
                }
            }
        })
        subscribed.await(10, TimeUnit.SECONDS)
    }

    private fun onEvent(ws: WebSocket, ev: Event) {
        if (ev.kind != KIND || !Event.verified(ev)) return
        val peer = Hex.decode(ev.pubkey)
        val conv = Nip44.conversationKey(priv, peer)
        val msg = JSONObject(Nip44.decrypt(ev.content, conv))
        fun send(body: JSONObject) =
            ws.send("""["EVENT",${Event.sign(source, KIND, listOf(listOf("p", ev.pubkey)), Nip44.encrypt(body.toString(), conv)).toJson()}]""")
        when (msg.optString("type")) {
            "offer" -> {
                val sessionId = PairingCrypto.sessionId(secret)
                if (msg.optString("session_id") != Hex.encode(sessionId)) return println("Phone: an offer for another session")
                val sasInput = PairingCrypto.sasInput(ecdhX(priv, peer), secret)
                code = PairingCrypto.sasCode(sasInput)
                println("Phone: the code is $code; confirming it in $confirmMs ms")
                Thread.sleep(confirmMs)
                send(JSONObject().put("type", "sas-confirm").put("transcript_hash",
                    Hex.encode(PairingCrypto.transcriptHash(sessionId, Hex.decode(source.pubkeyHex), peer, sasInput, secret))))
                send(JSONObject().put("type", "payload").put("payload_type", "nsec").put("payload", Keys().nsecBech32()))
                println("Phone: confirmed and sent a key of its own")
            }
            "complete", "abort" -> { answer = msg; println("Phone: the computer answered $msg") }
        }
    }

    private companion object { const val KIND = 24134 }
}
