package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import org.json.JSONArray
import org.json.JSONObject

/**
 * What each member can see or use, as a kind 30078 (NIP-78) event: `d = "kage-perms:" + member`
 * and content `{"v":1,"use":[…],"see":[…],"channels":[…],"topics":[…],"layout":[{"id","name","channels"}]}`
 * (a `null` set means "no restriction"). Only perms published by trusted owners are read, and the
 * latest per member wins. Parsing is fail-soft.
 */
data class KagePerms(
    /** The member being managed (full pubkey hex). */
    val member: String,
    /** Assistants they may use (null = no restriction). */
    val use: Set<String>?,
    /** Assistants they may see/browse (null = no restriction). */
    val see: Set<String>?,
    /** Chatrooms they may join (null = main only). */
    val channels: Set<String>?,
    /** Section (topic) ids they are assigned; [withTopics] folds those sections' rooms into [channels]. */
    val topics: Set<String>? = null,
    /** Folder layout & sections (`layout`, v1). null = no published layout. */
    val layout: List<ChannelTopic>? = null,
) {
    /** Whether `role` may see the assistant `agent`; owners/admins always may. */
    fun canSee(role: String?, agent: String) = unrestricted(role) || see == null || agent in see
    /** Whether `role` may use the assistant `agent`: it must be visible and in `use` (if set). */
    fun canUse(role: String?, agent: String) = unrestricted(role) || (canSee(role, agent) && (use == null || agent in use))

    /** Can `role` open the chatroom `channel`? Owners/admins reach all; members only `channels`, or `main` when unset. */
    fun canOpen(role: String?, channel: String, main: String?): Boolean =
        unrestricted(role) || (if (channels != null) channel in channels else channel == main)

    /** The assistants from `all` this member may use. */
    fun usable(role: String?, all: Collection<String>) = all.filter { canUse(role, it) }

    /** → a signed kind 30078 event for `member` (v1). */
    fun toEvent(keys: Keys, at: Long = System.currentTimeMillis() / 1000): Event {
        // Sets are written sorted so the same policy always produces the same content string.
        val o = JSONObject().put("v", 1)
        use?.let { o.put("use", JSONArray(it.sorted())) }
        see?.let { o.put("see", JSONArray(it.sorted())) }
        channels?.let { o.put("channels", JSONArray(it.sorted())) }
        // Empty `topics` / `layout` are left out entirely.
        topics?.takeIf { it.isNotEmpty() }?.let { o.put("topics", JSONArray(it.sorted())) }
        layout?.takeIf { it.isNotEmpty() }?.let { folders ->
            o.put("layout", JSONArray().apply {
                folders.forEach { f -> put(JSONObject().put("id", f.id).put("name", f.name).put("channels", JSONArray(f.channels))) }
            })
        }
        // The `p` tag names the member so the event can be found by their pubkey; `t` marks it as
        // a kage-perms event.
        val t = listOf(listOf("d", D_PREFIX + member), listOf("p", member), listOf("t", T_TAG))
        return Event.sign(keys, KIND, t, o.toString(), at)
    }

    companion object {
        const val KIND = 30078
        const val D_PREFIX = "kage-perms:"
        const val T_TAG = "kage-perms"

        /** The shared "unrestricted role" rule: owner/admin have no visibility policy. */
        fun unrestricted(role: String?) = role == "owner" || role == "admin"

        /** Expand a member's section (topic) ids to the rooms they carry and fold them into `channels`. */
        fun withTopics(p: KagePerms, topics: List<ChannelTopic>): KagePerms {
            val sections = p.topics.orEmpty()
            if (sections.isEmpty()) return p
            // Section ids with no matching entry in `topics` add no rooms.
            val rooms = topics.filter { it.id in sections }.flatMap { it.channels }.toSet()
            val now = p.channels.orEmpty()
            // Returns the same instance when nothing new is added. A null `channels` becomes a
            // concrete set here, so a member with sections loses the main-only default and is
            // limited to those rooms.
            return if (now.containsAll(rooms)) p else p.copy(channels = now + rooms)
        }

        /** The signers whose perms count: the owners in `roles`. */
        fun trusted(roles: Map<String, String>): Set<String> =
            roles.filterValues { it == "owner" }.keys

        /** A wide-open policy for `member`. */
        fun default_(member: String) = KagePerms(member, null, null, null)

        /** Parse a kind 30078 kage-perms event; null if malformed/not ours. Fail-soft, never throws. */
        fun parse(ev: Event): KagePerms? = runCatching {
            // The `d` tag is read before the kind check so an event without one is rejected
            // without touching its content.
            val d = ev.tag("d")?.getOrNull(1) ?: return null
            if (ev.kind != KIND || !d.startsWith(D_PREFIX)) return null
            val member = d.removePrefix(D_PREFIX)
            // A member id must be exactly 64 characters, the length of a hex pubkey; anything else
            // is treated as not ours.
            if (member.length != 64) return null
            val o = JSONObject(ev.content)
            if (o.optInt("v", 0) != 1) return null
            // A key that is absent or not an array yields null, meaning no restriction; an empty
            // array yields an empty set, which restricts to nothing.
            fun set(k: String): Set<String>? = o.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
            val layout = o.optJSONArray("layout")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    val f = a.optJSONObject(i) ?: return@mapNotNull null
                    // A folder without a `channels` array keeps its id and name with no rooms;
                    // blank and repeated room ids are dropped, first occurrence kept.
                    val fc = f.optJSONArray("channels") ?: JSONArray()
                    ChannelTopic(
                        id = f.optString("id").ifBlank { return@mapNotNull null },
                        name = f.optString("name"),
                        channels = (0 until fc.length()).map { fc.optString(it) }.filter { it.isNotBlank() }.distinct(),
                    )
                }.takeIf { it.isNotEmpty() }        // no usable folders → null (no layout)
            }
            // An empty `topics` array is read as null, matching how [toEvent] omits empty topics,
            // so both round-trip the same way.
            KagePerms(member, set("use"), set("see"), set("channels"), set("topics")?.takeIf { it.isNotEmpty() }, layout)
        }.getOrNull()

        /** The published folder layout for `me` if their role is "member"; null otherwise or when none is published. */
        fun shownTopics(me: String, roles: Map<String, String>, events: List<Event>): List<ChannelTopic>? {
            if (roles[me] != "member") return null
            // Only owner-signed events count, so a perms event signed by an admin never changes
            // the layout shown.
            val perms = latest(events, trusted(roles))[me]
            return perms?.layout
        }

        /** The ids from `all` to hide from `me`: not people, and outside their `see` set. Owners/admins → empty. */
        fun hiddenFor(me: String, roles: Map<String, String>, events: List<Event>, all: Collection<String>): Set<String> {
            // A caller absent from the roster hides nothing.
            val role = roles[me] ?: return emptySet()
            if (unrestricted(role)) return emptySet()
            // A member with no trusted perms event sees everything.
            val p = latest(events, trusted(roles))[me] ?: return emptySet()
            // Roster entries (people) are never hidden, whatever the `see` set says.
            return all.filter { it !in roles && !p.canSee(role, it) }.toSet()
        }

        /**
         * Which agent ids are personal assistants to show on "My Assistants". Drops [roles] keys
         * (people) unless they are in [agents]; drops [hosts] (computers); and, when `onHost` is
         * given, drops ids not in it. `onHost` null = skip that gate.
         */
        fun assistantsOnly(list: List<String>, roles: Map<String, String>, onHost: Set<String>? = null, hosts: Set<String> = emptySet(), agents: Set<String> = emptySet()): List<String> =
            list.filter { id -> (id !in roles || id in agents) && id !in hosts && (onHost == null || id in onHost) }

        /**
         * Assistants belonging to another of the user's devices: agents in [roles] that are not
         * computers or removed, and whose owner is none of the owner/admin [hosts]. Available only
         * to owners/admins.
         */
        fun elsewhere(me: String, roles: Map<String, String>, agents: Set<String>, owners: Map<String, String>, hosts: Set<String>, removed: Set<String> = emptySet()): Set<String> {
            if (!unrestricted(roles[me])) return emptySet()                      // owner/admin only
            // Host keys are compared lowercased, and only hosts whose own role is owner/admin
            // count as the user's devices.
            val hostKeys = hosts.filter { unrestricted(roles[it]) }.map { it.lowercase() }.toSet()
            return agents.filter { id ->                                         // assistants, not people/computers
                id in roles && id !in hosts && id !in removed &&                 // skip removed ones
                    owners[id]?.lowercase() !in hostKeys                         // none of the user's devices
            }.toSet()
        }

        /** `onHost` plus [elsewhere]; null when `onHost` is null. */
        fun onHostOrElsewhere(onHost: Set<String>?, me: String, roles: Map<String, String>, agents: Set<String>, owners: Map<String, String>, hosts: Set<String>, removed: Set<String> = emptySet()): Set<String>? =
            onHost?.plus(elsewhere(me, roles, agents, owners, hosts, removed))

        /** People in the roster other than `me`, minus computers ([hosts]), removed ids and [agents]. */
        fun colleagues(me: String, roles: Map<String, String>, hosts: Set<String>, removed: Set<String> = emptySet(), agents: Set<String> = emptySet()): List<String> =
            roles.keys.filter { it != me && it !in hosts && it !in removed && it !in agents }

        /**
         * Name-only directory card? True for a restricted `me` looking at another roster entry
         * that is not a known agent. `agents` null = don't classify.
         */
        fun nameOnlyCard(me: String, roles: Map<String, String>, other: String, agents: Set<String>? = null): Boolean {
            // Someone outside the roster always gets the full card.
            val myRole = roles[me] ?: return false
            return !unrestricted(myRole) && other != me && other in roles &&
                (agents == null || other !in agents)
        }

        /**
         * The company list as `me` may see it. Unknown callers and owners/admins → unchanged;
         * members lose computers and, when they have perms, assistants outside their `see` set.
         * `me` always stays.
         */
        fun companyList(me: String, roles: Map<String, String>, events: List<Event>, list: List<String>, agents: Set<String>, hosts: Set<String>): List<String> {
            val role = roles[me] ?: return list
            if (unrestricted(role)) return list
            val p = latest(events, trusted(roles))[me]
            // Keeps an entry unless it is someone other than `me` who is a computer, or an agent
            // the member's perms hide; with no perms only computers go.
            return list.filter { !(it != me && (it in hosts || (it in agents && p != null && !p.canSee(role, it)))) }
        }

        /** Split `list` into (people, agents, computers): computers by [hosts], agents by `isAgent`. */
        fun <T> companyGroups(list: List<T>, pubkey: (T) -> String, isAgent: (T) -> Boolean, hosts: Set<String>): Triple<List<T>, List<T>, List<T>> {
            // Computers are split off first, so an id that is both a host and an agent lands only
            // with computers.
            val (pcs, rest) = list.partition { pubkey(it) in hosts }
            val (agents, people) = rest.partition(isAgent)
            return Triple(people, agents, pcs)
        }

        /**
         * Host assistants to add to a restricted `me`'s company list: not already in `members`,
         * not computers, not `me`, and within their `see` set when they have perms.
         * Unknown callers and owners/admins → empty.
         */
        fun companyAssistants(me: String, roles: Map<String, String>, events: List<Event>, members: Collection<String>, hostAgents: Collection<String>, hosts: Set<String>): List<String> {
            val role = roles[me] ?: return emptyList()
            if (unrestricted(role)) return emptyList()
            val p = latest(events, trusted(roles))[me]
            // Duplicate host agents collapse to their first occurrence before filtering.
            return hostAgents.distinct().filter { it !in members && it !in hosts && it != me && (p == null || p.canSee(role, it)) }
        }

        /** The newest kind 30078 per member (parameterized-replaceable): ignores untrusted signers + bad sigs. */
        fun latest(events: List<Event>, trusted: Set<String>): Map<String, KagePerms> =
            events.filter { it.kind == KIND && it.pubkey in trusted && Event.verified(it) }
                .sortedBy { it.createdAt }
                .mapNotNull { parse(it) }
                .associate { it.member to it }

        /**
         * The channel add (true) / remove (false) ops that bring [member]'s membership of
         * [channels] in line with [wanted]; `wanted == null` means main only. Main and [locked]
         * rooms are never touched; a room missing from [inChannel] counts as empty.
         */
        fun channelOps(member: String, wanted: Set<String>?, channels: Collection<String>, main: String?, inChannel: Map<String, Set<String>>, locked: Collection<String> = emptySet()): List<Pair<String, Boolean>> {
            // With no wanted set the target is main alone; if main is also null the target is
            // empty and every unlocked room gets a remove op.
            val want = wanted ?: setOfNotNull(main)
            // Each op is emitted only where the wanted state differs from current membership, so
            // an already-aligned member yields an empty list.
            return channels.filter { it != main && it !in locked }
                .mapNotNull { c -> val should = c in want; if (should != (member in (inChannel[c] ?: emptySet()))) c to should else null }
        }

        /** The owner/admin pubkeys listed in `ev`'s `p` tags. */
        fun channelAdmins(ev: Event): Set<String> =
            ev.tags.filter { it.size >= 3 && it[0] == "p" && it[1].length == 64 && (it[2] == "owner" || it[2] == "admin") }
                .map { it[1] }
                .toSet()

        /**
         * The channels (other than main) whose known admins don't include `me`, each mapped to
         * whether [member] is in it now. Unknown admins → nothing locked.
         */
        fun lockedChannels(me: String, member: String, channels: Collection<String>, main: String?, admins: Map<String, Set<String>>?, inChannel: Map<String, Set<String>>): Map<String, Boolean> =
            admins?.let { a -> channels.filter { it != main && a[it]?.let { c -> me !in c } == true }
                .associateWith { member in (inChannel[it] ?: emptySet()) } } ?: emptyMap()

        /**
         * Pubkey → role from the newest 39001 (owners/admins) and 39002 (members) events,
         * ordered owners, admins, then members.
         */
        fun channelRoster(events: List<Event>): Map<String, String> {
            // On equal timestamps `maxByOrNull` keeps the first such event in `events`.
            fun newest(kind: Int) = events.filter { it.kind == kind }.maxByOrNull { it.createdAt }
            val roles = (newest(39001)?.tags ?: emptyList())
                .filter { it.size >= 3 && it[0] == "p" && it[1].length == 64 && (it[2] == "owner" || it[2] == "admin") }
                .associate { it[1] to it[2] }
            val members = (newest(39002)?.tags ?: emptyList())
                .filter { it.size >= 2 && it[0] == "p" && it[1].length == 64 }
                .map { it[1] }
            val order = listOf("owner", "admin", "member")
            // A pubkey in both events keeps its owner/admin role; the stable sort keeps first-seen
            // order within each role.
            return (roles.keys + members).distinct()
                .associateWith { roles[it] ?: "member" }
                .entries.sortedBy { order.indexOf(it.value) }
                .associate { it.key to it.value }
        }

        /**
         * The company's channels from the newest 39000 (metadata) and 39002 (members) event per
         * `d` id, without DMs and untagged hidden ones, sorted by name then id.
         */
        fun companyChannels(events: List<Event>): List<CompanyChannel> {
            fun newest(kind: Int): Map<String, Event> =
                events.filter { it.kind == kind && it.tag("d")?.getOrNull(1)?.isNotEmpty() == true }
                    .groupBy { it.tag("d")!![1] }
                    .mapValues { (_, evs) -> evs.maxBy { it.createdAt } }
            val meta = newest(39000)
            val who = newest(39002)
            return meta.filterValues { ev ->
                ev.tag("t")?.getOrNull(1) != "dm" && (ev.tag("t") != null || ev.tag("hidden") == null)
            }.map { (id, ev) ->
                // Blank or missing names fall back to the id's first 8 characters.
                val name = ev.tag("name")?.getOrNull(1)?.takeIf { it.isNotBlank() } ?: id.take(8)
                // A channel with no members event has an empty member set.
                val people = (who[id]?.tags ?: emptyList())
                    .filter { it.size >= 2 && it[0] == "p" && it[1].length == 64 }
                    .map { it[1] }
                    .toSet()
                CompanyChannel(id, name, people)
            }.sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
        }
    }
}
