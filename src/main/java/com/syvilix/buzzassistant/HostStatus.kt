package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Bech32
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser for a host status event (kind 30078, `["d","kage-host"]`). A
 * per-reader NIP-44 encrypted variant (the event carries a `["p",<you>]` tag)
 * is decrypted with the reader's key. It carries the host's name, Claude
 * mode/readiness, available models and effort levels, and the agents the
 * host lists. Everything beyond `v` is optional.
 */
data class HostStatus(
    val pubkey: String,          // hex pubkey of the publishing host
    val updated: Long,
    val hostName: String,
    val claude: ClaudeAuth,
    val models: List<HostModel>,
    val efforts: List<String>,   // effort values the host advertises
    val agents: List<HostAgent>, // agents listed by this host
    val perReader: Boolean = false,
) {
    /** Short npub derived from the publishing pubkey (status omits it). */
    val npubShort: String get() = "npub1" + runCatching {
        // Any encoding failure, such as a non-hex pubkey, yields "npub1?" instead of throwing.
        Bech32.encode("npub", Hex.decode(pubkey))
            .removePrefix("npub1").take(8)
    }.getOrDefault("?")

    /** A host counts as online if it updated within the last 15 minutes. */
    fun online(now: Long) = now - updated <= 3 * 5 * 60

    /** Human label for a model id: advertised label, the default sentinel, or
     *  the bare id. */
    fun modelLabel(id: String?): String =
        if (id.isNullOrEmpty()) zhEn("默认", "Default")
        else models.firstOrNull { it.id == id }?.label ?: id

    companion object {
        /**
         * Any parse exception, including malformed JSON, becomes null rather than propagating.
         */
        fun parse(ev: Event): HostStatus? = runCatching {
            if (ev.kind != 30078) return@runCatching null
            if (ev.tag("d")?.getOrNull(1) != "kage-host") return@runCatching null
            val o = JSONObject(ev.content)
            fromJson(ev, o)
        }.getOrNull()

        /**
         * Parse a per-reader snapshot carrying `["d","kage-host:<ourpubkey>"]`
         * and a `["p",<us>]` tag, NIP-44-encrypted with the conversation key
         * between us and the event's author. Anything else is rejected.
         */
        fun parseMine(ev: Event, keys: Keys): HostStatus? = runCatching {
            if (ev.kind != 30078) return@runCatching null
            if (ev.tag("d")?.getOrNull(1) != "kage-host:${keys.pubkeyHex}") return@runCatching null
            // The p tag check is separate from the d tag: both must name our key, so an event
            // addressed by d alone but not tagged to us is dropped.
            if (keys.pubkeyHex !in ev.tagValues("p")) return@runCatching null
            val ck = keys.conversationKey(ev.pubkey)
            // The conversation key is wiped in finally, so it is zeroed whether decryption
            // succeeds or throws; a throw then makes the whole parse return null.
            val plain = try {
                val raw = ev.content.trim()
                // Content starting with "[" is treated as a JSON array of separately encrypted
                // chunks whose plaintexts are concatenated in array order before parsing.
                if (raw.startsWith("[")) {
                    // Array of encrypted chunks, joined after decryption.
                    val arr = org.json.JSONArray(raw)
                    (0 until arr.length())
                        .joinToString("") { Nip44.decrypt(arr.getString(it), ck) }
                } else Nip44.decrypt(raw, ck)
            } finally { ck.fill(0) }
            fromJson(ev, JSONObject(plain))
        }.getOrNull()

        private fun fromJson(ev: Event, o: JSONObject): HostStatus? {
            // Only version 1 is accepted; a missing or different "v" rejects the whole status.
            if (o.optInt("v", 0) != 1) return@fromJson null
            val c = o.optJSONObject("claude") ?: JSONObject()
            val models = o.optJSONArray("models") ?: org.json.JSONArray()
            val efforts = o.optJSONArray("efforts") ?: org.json.JSONArray()
            val agents = o.optJSONArray("agents") ?: org.json.JSONArray()
            return HostStatus(
                pubkey = ev.pubkey,
                updated = if (o.has("updated")) o.getLong("updated") else ev.createdAt,
                hostName = o.optString("hostName").ifBlank { zhEn("主机", "Host") },
                claude = ClaudeAuth(
                    mode = c.str("mode"),
                    keyHint = c.str("keyHint"),
                    ready = c.optBoolean("ready", false),
                ),
                models = (0 until models.length()).mapNotNull { i ->
                    val m = models.optJSONObject(i) ?: return@mapNotNull null
                    // Models without an id are skipped; a missing label falls back to the id.
                    val id = m.str("id") ?: return@mapNotNull null
                    HostModel(id, m.str("label") ?: id)
                },
                efforts = (0 until efforts.length()).mapNotNull {
                    // Blank or non-string-convertible entries are dropped, so an effort list of
                    // ["", "high"] yields just ["high"].
                    efforts.optString(it).takeIf(String::isNotBlank) },
                agents = (0 until agents.length()).mapNotNull { i ->
                    val a = agents.optJSONObject(i) ?: return@mapNotNull null
                    // Agents need a pubkey to be listed; other fields may be empty or null.
                    val pub = a.str("pubkey") ?: return@mapNotNull null
                    HostAgent(pub, a.optString("name"), a.optString("description"),
                        a.str("model"), a.str("effort"), a.optBoolean("running", false),
                        a.str("picture"))
                },
                perReader = o.optBoolean("perReader", false),
            )
        }

        /**
         * Treats JSON null, absent keys and empty strings alike as null, since optString would
         * otherwise yield "null" for an explicit JSON null.
         */
        private fun JSONObject.str(k: String) =
            if (isNull(k)) null else optString(k).takeIf(String::isNotEmpty)
    }
}
