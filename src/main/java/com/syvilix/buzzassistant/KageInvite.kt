/*
 * Turns an invite link into host, code and TLS flag, and gives a reason in the current language
 * when a link is refused; http links pass only where KageLogin.plainAllowed allows the host.
 */
package com.syvilix.buzzassistant

data class KageInvite(val host: String, val code: String, val tls: Boolean) {
    val relayHttp: String get() = (if (tls) "https://" else "http://") + host
    companion object {
        /**
         * Matched with find, so the link may sit inside other text; the code needs 8 to 512
         * characters.
         */
        private val LINK = Regex("(https?)://([A-Za-z0-9.:-]+)/invite/([A-Za-z0-9._~-]{8,512})/?")
        fun parse(raw: String): KageInvite? {
            val m = LINK.find(raw.trim()) ?: return null
            val tls = m.groupValues[1] == "https"
            if (!tls && !KageLogin.plainAllowed(m.groupValues[2])) return null
            // The host is lowercased but the code keeps its case.
            return KageInvite(m.groupValues[2].lowercase(), m.groupValues[3], tls)
        }
        /** A user-facing reason this input is not joinable, or null if fine/blank. */
        fun problem(raw: String): String? {
            if (raw.isBlank() || parse(raw) != null) return null
            val m = LINK.find(raw.trim())
            // An http link that parse refused gets its own message.
            return if (m != null && m.groupValues[1] == "http")
                zhEn("这个链接是 http:// 开头（没加密），KAGE 只收 https:// 开头的邀请链接，请老板重新发一个",
                    "This link starts with http:// (not encrypted). KAGE only accepts invite links starting with https://. Ask the owner to send a new one")
            else zhEn("这不是 KAGE 邀请链接（应该像 https://acme.relay-host.example/invite/…）",
                "This isn't a KAGE invite link (it should look like https://acme.relay-host.example/invite/…)")
        }
    }
}
