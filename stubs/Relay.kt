// Stand-in for the company host's Nostr relay and its company records (members, invites, accounts,
// NIP-29 groups). It is no real relay: one process, everything in memory, written through to a
// data folder so it survives a restart. The HTTP/WebSocket side is in HostServer.kt.
package stubs

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.SecureRandom
import java.util.UUID

/** A refusal: [status] for the HTTP API, [message] (NIP-01 prefix first) for both. */
class Refused(val status: Int, override val message: String) : Exception(message)

class Relay(val dataDir: File) {
    /** One WebSocket client; [out] is drained to the socket, closing it closes the socket. */
    class Conn(val host: String) {
        val challenge = UUID.randomUUID().toString()
        @Volatile var pubkey: String? = null
        val subs = HashMap<String, List<JSONObject>>()
        val out = Channel<String>(Channel.UNLIMITED)
    }

    val keys: Keys
    val self: String get() = keys.pubkeyHex
    /** Plain mode (for pairing, stubs/Phone.kt): a public relay that asks no sign-in and passes on
     *  anyone's signed event, with none of the company's rules. */
    @Volatile var open = false
    private val events = LinkedHashMap<String, Event>()
    private val conns = HashSet<Conn>()
    private val lock = Any()
    private val log = File(dataDir, "events.jsonl")
    private val accountsFile = File(dataDir, "accounts.json")
    private val invites = File(dataDir, "invites")
    // A host PC's assistants: they may use the relay, yet the company's member list (13534) doesn't hold them,
    // since the host runs them for the company. One pubkey a line.
    private val assistantsFile = File(dataDir, "assistants")

    init {
        dataDir.mkdirs()
        val keyFile = File(dataDir, "relay.key")
        if (!keyFile.exists()) keyFile.writeText(Hex.encode(Keys.generatePrivate()))
        keys = Keys(Hex.decode(keyFile.readText().trim()))
        // Replays the log: later lines replace or delete what earlier ones stored.
        if (log.exists()) log.forEachLine { line ->
            val o = JSONObject(line)
            if (o.has("deleted")) events.remove(o.getString("deleted")) else keep(Event.parse(o))
        }
    }

    val communityId: String get() = self.take(16)

    // ---- members (the newest 13534 list signed by this relay is the record) ----

    fun roles(): Map<String, String> = synchronized(lock) {
        newest(13534, null)?.tags.orEmpty().filter { it.size >= 3 && it[0] == "member" }.associate { it[1] to it[2] }
    }

    fun role(pubkey: String?): String? = pubkey?.let { pk ->
        roles()[pk] ?: "assistant".takeIf { assistantsFile.exists() && pk in assistantsFile.readLines() }
    }

    private fun setMember(pubkey: String, role: String?) {
        val r = roles().toMutableMap()
        val was = pubkey in r
        if (role == null) r.remove(pubkey) else r[pubkey] = role
        sign(13534, listOf(listOf("-")) + r.map { (pk, ro) -> listOf("member", pk, ro) })
        // A role change is no join or leave.
        if (was != (role != null)) sign(if (role == null) 8001 else 8000, listOf(listOf("-"), listOf("p", pubkey)))
    }

    // ---- invites: one file each, so `--invite` from another process reaches a running server ----

    fun mintInvite(role: String, ttlSecs: Long = 7L * 24 * 3600, uses: Int = 1): String {
        val code = Hex.encode(ByteArray(16).also { SecureRandom().nextBytes(it) })
        invites.mkdirs()
        File(invites, code).writeText(JSONObject().put("role", role).put("uses", uses)
            .put("expires", now() + ttlSecs).toString())
        return code
    }

    /** First start: the company's "general" channel, where new people land, and the owner's invite code. */
    fun createCompany(): String = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        sign(39000, listOf(listOf("d", id), listOf("name", "general"), listOf("auto_join", "true")))
        sign(39001, listOf(listOf("d", id)))
        sign(39002, listOf(listOf("d", id)))
        mintInvite("owner", ttlSecs = 3650L * 86400)
    }

    /** The owner invite made at first start, while nobody has claimed it. */
    fun ownerInvite(): String? = invites.listFiles().orEmpty()
        .firstOrNull { JSONObject(it.readText()).optString("role") == "owner" }?.name

    fun claim(pubkey: String, code: String): JSONObject = synchronized(lock) {
        val f = File(invites, code).takeIf { code.matches(Regex("[0-9a-f]{32}")) && it.exists() }
            ?: throw Refused(404, "invite not found")
        val inv = JSONObject(f.readText())
        if (inv.getLong("expires") < now()) { f.delete(); throw Refused(410, "invite expired") }
        val out = JSONObject().put("community_id", communityId)
        if (role(pubkey) != null) return out.put("status", "already_member")
        if (inv.getInt("uses") <= 1) f.delete() else f.writeText(inv.put("uses", inv.getInt("uses") - 1).toString())
        if (inv.getString("role") == "assistant") assistantsFile.appendText(pubkey + "\n") else setMember(pubkey, inv.getString("role"))
        // New people land in the auto_join channels.
        events.values.filter { it.kind == 39000 && it.pubkey == self && it.tag("auto_join") != null }
            .mapNotNull { it.tag("d")?.getOrNull(1) }.toList().forEach { putUser(it, pubkey, null) }
        out.put("status", "joined")
    }

    // ---- login accounts ----

    private fun accounts() = if (accountsFile.exists()) JSONObject(accountsFile.readText()) else JSONObject()

    fun saveAccount(pubkey: String, body: JSONObject) = synchronized(lock) {
        if (role(pubkey) == null) throw Refused(403, "not a member")
        val all = accounts()
        val name = body.getString("account")
        all.optJSONObject(name)?.let { if (it.getString("pubkey") != pubkey) throw Refused(409, "account taken") }
        all.put(name, JSONObject().put("verifier", body.getString("verifier"))
            .put("ncryptsec", body.getString("ncryptsec")).put("pubkey", pubkey))
        accountsFile.writeText(all.toString())
    }

    fun login(body: JSONObject): JSONObject = synchronized(lock) {
        val a = accounts().optJSONObject(body.optString("account"))
        if (a == null || a.getString("verifier") != body.optString("verifier") || role(a.getString("pubkey")) == null)
            throw Refused(401, "wrong account or password")
        JSONObject().put("ncryptsec", a.getString("ncryptsec")).put("pubkey", a.getString("pubkey"))
    }

    // ---- the store ----

    private fun now() = System.currentTimeMillis() / 1000

    private fun newest(kind: Int, d: String?): Event? = events.values.lastOrNull {
        it.kind == kind && it.pubkey == self && (d == null || it.tag("d")?.getOrNull(1) == d)
    }

    /** Stores [e] unless a newer copy of the same replaceable/addressable slot is kept. */
    private fun keep(e: Event): Boolean {
        val slot: (Event) -> Boolean = when (e.kind) {
            0, 3, in 10000..19999 -> { o -> o.kind == e.kind && o.pubkey == e.pubkey }
            in 30000..39999 -> { o -> o.kind == e.kind && o.pubkey == e.pubkey && o.tag("d")?.getOrNull(1).orEmpty() == e.tag("d")?.getOrNull(1).orEmpty() }
            else -> { _ -> false }
        }
        val old = events.values.filter(slot)
        if (old.any { it.createdAt > e.createdAt || it.createdAt == e.createdAt && it.id < e.id }) return false
        old.forEach { events.remove(it.id) }
        events[e.id] = e
        return true
    }

    private fun store(e: Event) {
        if (e.kind in 20000..29999) return broadcast(e)
        if (keep(e)) { log.appendText(e.toJson() + "\n"); broadcast(e) }
    }

    private fun delete(e: Event) {
        events.remove(e.id)
        log.appendText(JSONObject().put("deleted", e.id).toString() + "\n")
    }

    /** Signs and stores an event of this relay's own; a newer second is used so it replaces the last. */
    private fun sign(kind: Int, tags: List<List<String>>): Event {
        val d = tags.firstOrNull { it[0] == "d" }?.getOrNull(1)
        val at = maxOf(now(), (if (kind in 30000..39999 || kind in 10000..19999) newest(kind, d)?.createdAt?.plus(1) else null) ?: 0)
        return Event.sign(keys, kind, tags, "", at).also(::store)
    }

    // ---- reading: filters and who may see what ----

    private fun strs(f: JSONObject, k: String) = f.optJSONArray(k)?.let { a -> (0 until a.length()).map { a.get(it).toString() } }

    private fun matches(f: JSONObject, e: Event): Boolean {
        strs(f, "ids")?.let { if (e.id !in it) return false }
        strs(f, "authors")?.let { if (e.pubkey !in it) return false }
        strs(f, "kinds")?.let { if (e.kind.toString() !in it) return false }
        if (f.has("since") && e.createdAt < f.getLong("since")) return false
        if (f.has("until") && e.createdAt > f.getLong("until")) return false
        // The search is a case-insensitive substring test on the content alone. Matches still come
        // back newest first (sortedByDescending in query), not ranked by how well they match as
        // NIP-50 asks of relays.
        f.optString("search").takeIf { it.isNotBlank() }?.let { if (!e.content.contains(it, true)) return false }
        for (k in f.keySet()) if (k.length == 2 && k[0] == '#') {
            val want = strs(f, k).orEmpty()
            if (e.tagValues(k.substring(1)).none { it in want }) return false
        }
        return true
    }

    private fun groupMembers(id: String) = newest(39002, id)?.tagValues("p")
    private fun groupAdmins(id: String) = newest(39001, id)?.tagValues("p").orEmpty()

    /** Group content (an h tag) is for the group's members; staff flags open it to owners/admins. */
    private fun visible(reader: String, e: Event, staff: Boolean): Boolean {
        val h = e.tag("h")?.getOrNull(1) ?: return true
        return staff || groupMembers(h)?.contains(reader) != false
    }

    fun query(reader: String, filters: List<JSONObject>): List<Event> = synchronized(lock) {
        val staff = role(reader) in setOf("owner", "admin")
        filters.flatMap { f ->
            val flagged = staff && (f.optBoolean("kage_staff_dms") || f.optBoolean("kage_company_channels"))
            events.values.filter { matches(f, it) && visible(reader, it, flagged) }
                .sortedByDescending { it.createdAt }.take(f.optInt("limit", Int.MAX_VALUE))
        }.distinctBy { it.id }
    }

    // ---- the WebSocket side ----

    fun connected(c: Conn) {
        synchronized(lock) { conns += c }
        if (open) { c.pubkey = ""; return }
        c.out.trySend(JSONArray().put("AUTH").put(c.challenge).toString())
    }

    fun gone(c: Conn) = synchronized(lock) { conns -= c }

    private fun broadcast(e: Event) {
        for (c in conns) {
            val pk = c.pubkey ?: continue
            for ((sub, fs) in c.subs) if (fs.any { matches(it, e) } && visible(pk, e, false)) {
                c.out.trySend("""["EVENT",${Event.q(sub)},${e.toJson()}]""")
            }
        }
    }

    fun onMessage(c: Conn, text: String) {
        val a = runCatching { JSONArray(text) }.getOrNull() ?: return notice(c, "invalid: not JSON")
        when (a.optString(0)) {
            "AUTH" -> {
                val e = runCatching { Event.parse(a.getJSONObject(1)) }.getOrNull() ?: return notice(c, "invalid: AUTH")
                val relay = e.tag("relay")?.getOrNull(1).orEmpty().substringAfter("://").trimEnd('/')
                val msg = when {
                    e.kind != 22242 || !Event.verified(e) -> "invalid: bad AUTH event"
                    e.tag("challenge")?.getOrNull(1) != c.challenge -> "invalid: wrong challenge"
                    !relay.equals(c.host, true) -> "invalid: wrong relay"
                    Math.abs(e.createdAt - now()) > 600 -> "invalid: AUTH too old"
                    role(e.pubkey) == null -> "restricted: not a relay member"
                    else -> { c.pubkey = e.pubkey; "" }
                }
                ok(c, e.id, msg.isEmpty(), msg)
            }
            "REQ" -> {
                val sub = a.optString(1)
                val pk = c.pubkey ?: return c.out.trySend("""["CLOSED",${Event.q(sub)},"auth-required: AUTH first"]""").let {}
                val fs = (2 until a.length()).mapNotNull { a.optJSONObject(it) }
                synchronized(lock) {
                    c.subs[sub] = fs
                    query(pk, fs).forEach { c.out.trySend("""["EVENT",${Event.q(sub)},${it.toJson()}]""") }
                    c.out.trySend("""["EOSE",${Event.q(sub)}]""")
                }
            }
            "CLOSE" -> synchronized(lock) { c.subs.remove(a.optString(1)) }
            "EVENT" -> {
                val e = runCatching { Event.parse(a.getJSONObject(1)) }.getOrNull() ?: return notice(c, "invalid: EVENT")
                if (open) {
                    val good = Event.verified(e)
                    if (good) synchronized(lock) { store(e) }
                    return ok(c, e.id, good, if (good) "" else "invalid: bad id or signature")
                }
                val pk = c.pubkey ?: return ok(c, e.id, false, "auth-required: AUTH first")
                try { ok(c, e.id, true, publish(e, pk)) } catch (r: Refused) { ok(c, e.id, false, r.message) }
            }
        }
    }

    private fun ok(c: Conn, id: String, ok: Boolean, msg: String) =
        c.out.trySend(JSONArray().put("OK").put(id).put(ok).put(msg).toString()).let {}

    private fun notice(c: Conn, msg: String) = c.out.trySend(JSONArray().put("NOTICE").put(msg).toString()).let {}

    // ---- writing: one set of rules for WebSocket EVENT and HTTP /events ----

    /** Takes [e] sent by [actor]; returns the OK message, or throws [Refused]. */
    fun publish(e: Event, actor: String): String = synchronized(lock) {
        if (!Event.verified(e)) throw Refused(400, "invalid: bad id or signature")
        if (e.pubkey != actor) throw Refused(403, "restricted: signed by another key")
        val role = role(actor) ?: throw Refused(403, "restricted: not a relay member")
        if (e.id in events) return "duplicate: already have this event"
        if (e.kind in setOf(8000, 8001, 13534, 13535, 41001) || e.kind in 39000..39009)
            throw Refused(403, "restricted: only the relay writes kind ${e.kind}")
        val staff = role == "owner" || role == "admin"
        val h = e.tag("h")?.getOrNull(1)
        val p = e.tag("p")?.getOrNull(1)
        if (h != null && e.kind !in 9000..9031 && groupMembers(h)?.contains(actor) != true)
            throw Refused(403, "restricted: not a channel member")
        when (e.kind) {
            9007 -> {
                if (!staff) throw Refused(403, "restricted: must be admin or owner")
                val id = h ?: throw Refused(400, "invalid: no h tag")
                if (newest(39000, id) != null) throw Refused(409, "duplicate: group already exists")
                val name = e.tag("name")?.getOrNull(1).orEmpty()
                nameFree(id, name)
                sign(39000, listOf(listOf("d", id), listOf("name", name)) + e.tags.filter { it[0] == "channel_type" })
                sign(39001, listOf(listOf("d", id), listOf("p", actor, "admin")))
                sign(39002, listOf(listOf("d", id), listOf("p", actor)))
            }
            9002 -> {
                val meta = h?.let { newest(39000, it) } ?: throw Refused(404, "invalid: group not found")
                if (!staff && actor !in groupAdmins(h)) throw Refused(403, "restricted: must be admin or owner")
                e.tag("name")?.getOrNull(1)?.let { nameFree(h, it) }
                val set = e.tags.filter { it.size >= 2 && it[0] in setOf("name", "auto_join", "about", "picture") }
                val kept = meta.tags.filter { t -> set.none { it[0] == t[0] } }
                sign(39000, kept + set.filter { it[0] != "auto_join" || it[1] == "true" })
            }
            9000, 9001 -> {
                val who = e.tag("p") ?: throw Refused(400, "invalid: no p tag")
                // A put-user with no group sets a role in the company (KageHostApi.changeRole).
                if (h == null && e.kind == 9000) {
                    val target = role(who[1])
                    when {
                        role != "owner" -> throw Refused(403, "restricted: must be owner")
                        target == null -> throw Refused(404, "invalid: member not found")
                        target == "owner" -> throw Refused(403, "restricted: cannot change the relay owner")
                        who.getOrNull(2) !in setOf("admin", "member") -> throw Refused(400, "invalid: role must be admin or member")
                    }
                    setMember(who[1], who[2])
                } else {
                    if (h == null || groupMembers(h) == null) throw Refused(404, "invalid: group not found")
                    if (!staff && actor !in groupAdmins(h)) throw Refused(403, "restricted: actor not authorized")
                    if (e.kind == 9000) {
                        if (role(who[1]) == null) throw Refused(404, "invalid: member not found")
                        putUser(h, who[1], who.getOrNull(2))
                    } else removeUser(h, who[1])
                }
            }
            9008 -> {
                if (!staff) throw Refused(403, "restricted: must be admin or owner")
                events.values.filter { it.pubkey == self && it.kind in 39000..39002 && it.tag("d")?.getOrNull(1) == h }
                    .ifEmpty { throw Refused(404, "invalid: group not found") }.forEach(::delete)
            }
            9031 -> {
                val target = role(p ?: throw Refused(400, "invalid: no p tag"))
                when {
                    p == actor -> throw Refused(400, "restricted: cannot remove yourself")
                    target == null -> throw Refused(404, "invalid: member not found")
                    !staff -> throw Refused(403, "restricted: must be admin or owner")
                    target == "owner" -> throw Refused(403, "restricted: cannot remove the relay owner")
                    role == "admin" && target != "member" -> throw Refused(403, "restricted: admins can only remove members")
                }
                setMember(p, null)
                // The removed member's login account goes with them.
                val all = accounts()
                if (all.keySet().removeIf { all.getJSONObject(it).getString("pubkey") == p }) accountsFile.writeText(all.toString())
                events.values.filter { it.kind == 39002 && it.pubkey == self && p in it.tagValues("p") }
                    .mapNotNull { it.tag("d")?.getOrNull(1) }.toList().forEach { removeUser(it, p) }
                conns.filter { it.pubkey == p }.forEach { it.out.close() }
            }
            41010 -> return "response:" + JSONObject().put("channel_id", openDm(e))
            // Only e tags are acted on, and only for events the actor signed. An a tag naming an
            // addressable event deletes nothing here, while NIP-09 also lets a deletion request
            // remove an addressable event by its coordinate.
            5 -> e.tagValues("e").mapNotNull { events[it] }.filter { it.pubkey == actor }.forEach(::delete)
            30078 -> if (e.tag("d")?.getOrNull(1) == "kage-company" && role != "owner")
                throw Refused(403, "restricted: only the owner sets the company")
        }
        store(e)
        ""
    }

    private fun nameFree(id: String, name: String) {
        if (events.values.any { it.kind == 39000 && it.pubkey == self && it.tag("d")?.getOrNull(1) != id &&
                it.tag("t")?.getOrNull(1) != "dm" && it.tag("name")?.getOrNull(1).equals(name.trim(), true) })
            throw Refused(409, "duplicate: a group named $name already exists")
    }

    private fun putUser(id: String, pk: String, role: String?) {
        val members = groupMembers(id).orEmpty()
        if (pk !in members) sign(39002, listOf(listOf("d", id)) + (members + pk).map { listOf("p", it) })
        if (role == "admin" || role == "owner") {
            val admins = newest(39001, id)?.tags.orEmpty().filter { it[0] == "p" && it.getOrNull(1) != pk }
            sign(39001, listOf(listOf("d", id)) + admins + listOf(listOf("p", pk, role)))
        }
        sign(44100, listOf(listOf("h", id), listOf("p", pk)))
    }

    private fun removeUser(id: String, pk: String) {
        sign(39002, listOf(listOf("d", id)) + (groupMembers(id).orEmpty() - pk).map { listOf("p", it) })
        newest(39001, id)?.let { a -> sign(39001, a.tags.filter { it[0] != "p" || it.getOrNull(1) != pk }) }
        sign(44101, listOf(listOf("h", id), listOf("p", pk)))
    }

    /** A 41010 opens (or finds) the DM of its author and p tags; the answer names its id. */
    private fun openDm(e: Event): String {
        val people = (listOf(e.pubkey) + e.tagValues("p")).distinct()
        events.values.firstOrNull { it.kind == 39000 && it.pubkey == self && it.tag("t")?.getOrNull(1) == "dm" &&
                groupMembers(it.tag("d")!![1])?.toSet() == people.toSet() }?.let { return it.tag("d")!![1] }
        val id = e.tag("d")?.getOrNull(1)?.takeIf { newest(39000, it) == null } ?: UUID.randomUUID().toString()
        val ps = people.map { listOf("p", it) }
        sign(39000, listOf(listOf("d", id), listOf("t", "dm")) + ps)
        sign(39002, listOf(listOf("d", id)) + ps)
        sign(41001, listOf(listOf("d", id)) + ps)
        return id
    }
}
