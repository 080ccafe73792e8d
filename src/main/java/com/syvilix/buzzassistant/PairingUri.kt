/*
 * Turns a scanned pairing link into the source key bytes, secret bytes and relay address, and
 * rejects any malformed link through require, which throws IllegalArgumentException with the given
 * message.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Hex
import java.net.URLDecoder

/** 解析 `nostrpair://<source-hex>?secret=<hex>&relay=<wss://...>` 配对二维码。 */
data class PairingUri(val sourcePub: ByteArray, val secret: ByteArray, val relay: String) {
    companion object {
        private val HEX64 = Regex("^[0-9a-f]{64}\$")

        fun parse(raw: String): PairingUri {
            val s = raw.trim()
            require(s.length <= 2048) { zhEn("链接太长", "Link too long") }
            require(s.startsWith("nostrpair://")) { zhEn("不是 Buzz 配对链接（应以 nostrpair:// 开头）", "Not a Buzz pairing link (it should start with nostrpair://)") }
            val rest = s.removePrefix("nostrpair://")
            // With no '?' the whole rest becomes the key and the query is empty, so the later
            // secret check fails.
            val pub = rest.substringBefore('?')
            val query = rest.substringAfter('?', "")
            // Pieces without '=' are dropped, and for a repeated key only its first value is used.
            val params = query.split('&').filter { it.contains('=') }
                .groupBy({ it.substringBefore('=') }, { URLDecoder.decode(it.substringAfter('='), "UTF-8") })
            val secret = params["secret"]?.firstOrNull().orEmpty()
            val relay = params["relay"]?.firstOrNull().orEmpty()

            // v（默认 "1"）：协议版本号，只接受 "1"。
            val v = params["v"]?.firstOrNull() ?: "1"
            require(v == "1") { zhEn("这个二维码需要更新版本的 App", "This QR code needs a newer version of the app") }

            // 带 mode 参数的是「恢复身份」二维码，不在这里处理。
            require(params["mode"] == null) { zhEn("这是「恢复身份」二维码，不是「发送到手机」", "This is a \u201cRestore identity\u201d QR code, not \u201cSend to phone\u201d") }

            // Only lowercase hex is accepted, and 64 characters decode to 32 bytes.
            require(HEX64.matches(pub) && HEX64.matches(secret)) { zhEn("配对链接格式不对", "Invalid pairing link") }
            require(secret.any { it != '0' }) { zhEn("配对链接格式不对", "Invalid pairing link") }
            // The relay check is a prefix test only.
            require(relay.startsWith("wss://") || relay.startsWith("ws://")) { zhEn("配对链接里的中继地址不对", "Invalid relay address in the pairing link") }
            return PairingUri(Hex.decode(pub), Hex.decode(secret), relay)
        }
    }
}
