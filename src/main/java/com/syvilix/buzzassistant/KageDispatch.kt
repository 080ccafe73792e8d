package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Channel dispatch table (kind 30078, d = "kage:dispatch"): maps channels to ONE default target
 * plus channel / name-prefix rules.
 *
 * TRUST: only verified events from an owner/admin author are used; anything else is ignored (fail closed).
 * Zero usable events → no `setting`.
 */
object KageDispatch {
    const val D = "kage:dispatch"

    /**
     * An empty namePrefix means "no prefix"; targetFor skips it instead of letting startsWith("")
     * match every name.
     */
    data class Rule(val channels: Set<String>, val namePrefix: String, val target: String)
    data class Setting(val default: String?, val rules: List<Rule>)

    val setting = MutableStateFlow<Setting?>(null)

    /** Strict parse of ONE signed event. Null for anything malformed — fail closed. */
    fun parse(ev: Event): Setting? = runCatching {
        if (ev.kind != 30078) return@runCatching null
        if (ev.tag("d")?.getOrNull(1) != D) return@runCatching null
        val o = JSONObject(ev.content)
        /**
         * Only schema version 1 is accepted. A missing "v" reads as 0, so an event without a
         * version yields null and the next-newest event is tried.
         */
        if (o.optInt("v", 0) != 1) return@runCatching null
        val rules = o.optJSONArray("rules") ?: JSONArray()
        // A missing or non-hex default just leaves the setting without a default target.
        val default = o.optString("default").takeIf { it.isHex() }
        val parsed = (0 until rules.length()).mapNotNull { i ->
            val r = rules.optJSONObject(i) ?: return@mapNotNull null
            val target = r.optString("target")
            if (!target.isHex()) return@mapNotNull null  // a structurally invalid RULE drops just that rule
            val ch = r.optJSONArray("channels") ?: JSONArray()
            // Blank channel entries are dropped. A rule with no channels can still match by
            // namePrefix, and one with neither never matches.
            val chans = (0 until ch.length()).mapNotNull { j -> ch.optString(j).takeIf { it.isNotBlank() } }.toSet()
            Rule(chans, r.optString("namePrefix"), target)
        }
        Setting(default, parsed)
    }.getOrNull()

    /** Role-gated (owner/admin) and verified: newest event that parses to a usable setting. */
    fun newest(events: List<Event>, roles: Map<String, String>): Setting? =
        events.filter { (roles[it.pubkey] == "owner" || roles[it.pubkey] == "admin") && Event.verified(it) }
            .sortedByDescending { it.createdAt }
            .firstNotNullOfOrNull { parse(it) }

    /** Target for a message: first rule matching the channel or the name prefix → default → null. */
    fun targetFor(setting: Setting?, channel: String, name: String?): String? =
        if (setting == null) null
        else (setting.rules.firstOrNull { r -> channel in r.channels || (r.namePrefix.isNotEmpty() && name != null && name.startsWith(r.namePrefix)) }?.target
            ?: setting.default)

    /** Bilingual note that the lead assistant is not in this channel. */
    fun missingNote() = zhEn(
        "总管不在这个频道，没点名的消息不会叫到助理",
        "The lead assistant isn't in this channel: messages that name nobody won't wake an assistant")

    /**
     * Keys must be exactly 64 lowercase hex characters. Uppercase or mixed-case input is rejected,
     * so a default or rule target written in uppercase is dropped.
     */
    private fun String.isHex() = length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

    /** Queries the relay for dispatch events and stores the newest usable setting; failures are logged. */
    fun read(api: KageApi, relayHttp: String, keys: Keys, roles: Map<String, String>) {
        try {
            // The query is capped at 20 events, so an older valid setting beyond that window is
            // never seen.
            val filter = JSONObject().put("kinds", JSONArray().put(30078))
                .put("#d", JSONArray().put(D)).put("limit", 20)
            // The relay results are filtered again here, so a relay returning other kinds or
            // d-tags cannot supply a setting. If the query returns nothing usable, setting becomes
            // null.
            setting.value = newest(api.query(relayHttp, keys, filter)
                .filter { it.kind == 30078 && it.tag("d")?.getOrNull(1) == D }, roles)
        } catch (e: Exception) {
            // On failure the previous setting is kept, since the value is only assigned after the
            // query succeeds.
            ErrorLog.write("kage:dispatch read failed: ${e.message}")
        }
    }
}
