/*
 * Encodes a group member's agent rights (edit, add) as signed events of one kind and decodes them
 * back. latest keeps only verified events signed by owners and sorts them by creation time, so a
 * later event for the same member overwrites an earlier one in the map. allowed resolves one
 * member's rights, checking role before events. roleChange gives the role an owner may toggle
 * another member to.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import org.json.JSONObject

/** What agents a group member may do. Off by default. */
data class KageAgentPerms(val member: String, val edit: Boolean, val add: Boolean) {

    fun toEvent(keys: Keys, at: Long = System.currentTimeMillis() / 1000): Event {
        // The d tag carries the member id, which parse recovers; parse does not read the p and t
        // tags.
        val tags = listOf(
            listOf("d", D_PREFIX + member),
            listOf("p", member),
            listOf("t", T_TAG),
        )
        // Content looks like {"edit":true,"add":false}; parse treats missing keys as false.
        val content = JSONObject().put("edit", edit).put("add", add).toString()
        return Event.sign(keys, KIND, tags, content, at)
    }

    companion object {
        const val KIND = 30078
        const val D_PREFIX = "kage-agentperm:"
        const val T_TAG = "kage-agentperm"

        fun none(member: String) = KageAgentPerms(member, edit = false, add = false)

        fun parse(ev: Event): KageAgentPerms? = runCatching {
            // Any exception, such as malformed JSON content, makes runCatching yield null.
            val d = ev.tag("d")?.getOrNull(1) ?: return null
            if (ev.kind != KIND || !d.startsWith(D_PREFIX)) return null
            val member = d.removePrefix(D_PREFIX)
            // Only a member id of exactly 64 characters is accepted.
            if (member.length != 64) return null
            val o = JSONObject(ev.content)
            KageAgentPerms(member, o.optBoolean("edit", false), o.optBoolean("add", false))
        }.getOrNull()

        /** Latest rights per member, taken from verified events signed by one of [owners]. */
        fun latest(events: List<Event>, owners: Set<String>): Map<String, KageAgentPerms> =
            events.asSequence()
                .filter { it.kind == KIND && it.pubkey in owners && Event.verified(it) }
                .sortedBy { it.createdAt }
                .mapNotNull { parse(it)?.let { p -> p.member to p } }
                .toMap()

        /** Rights of [me]; unrestricted roles carry every right implicitly. */
        fun allowed(me: String, roles: Map<String, String>, events: List<Event>): KageAgentPerms {
            val role = roles[me] ?: return none(me)
            // Unrestricted roles skip the event lookup entirely.
            if (KagePerms.unrestricted(role)) return KageAgentPerms(me, edit = true, add = true)
            // Only events signed by members whose role is exactly owner count.
            val owners = roles.filter { it.value == "owner" }.keys
            return latest(events, owners)[me] ?: none(me)
        }

        /** The owner moves other non-host members between `member` and `admin`. */
        fun roleChange(
            me: String, myRole: String?, other: String, otherRole: String, hosts: Set<String>
        ): String? {
            // Null means no change is allowed: the caller is not owner, is targeting itself, or
            // the target is a host.
            if (myRole != "owner" || other == me || other in hosts) return null
            return when (otherRole) {
                "member" -> "admin"
                "admin" -> "member"
                else -> null
            }
        }
    }
}
