/*
 * Keeps each company member's 2D office look in a kind 30078 event tagged with d = kage-office,
 * which owners or admins write and members read. load queries the relay and keeps the newest
 * verified, parseable event signed by an owner or admin. It publishes that event's looks into the
 * looks flow and caches its sprites field for KageSprites and for later writes. save and
 * saveSprites both call load first, apply a change to that fresh state, and publish a full new
 * event only when something changed. Because of this, each write carries current looks and sprites
 * together.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 2D 办公室里每位成员的角色（look）。存在公司 relay 上的 kind 30078 事件里，由 owner/admin 写，成员读。
 *
 *   d 标签: ["d", "kage-office"]
 *   content: { "v": 1, "looks": { "<pubkey-hex 或 name:名字>": "<look-id>", ... }, "sprites": { ... } }
 */
object KageOffice {
    /**
     * Value of the d tag that marks the office event; parse and load reject events with any other
     * value.
     */
    const val D = "kage-office"

    /** 这家公司最近一条已授权角色事件里的 looks:{pubkey → lookId}。*/
    val looks = MutableStateFlow<Map<String, String>>(emptyMap())

    /** 最近一次读到或写入的 sprites 字段，再发角色事件时原样带上。*/
    @Volatile private var spritesNow: JSONObject? = null

    /** 按名字（而非 pubkey）绑定角色时用的键。*/
    fun byName(name: String) = "name:" + name.trim()

    /** 解析成员的角色：先看 KageSprites，再按 pubkey、再按名字查；Office.allowed 不接受的丢掉。*/
    fun lookIn(looks: Map<String, String>, pk: String, realName: String, imported: Boolean = true): String? =
        ((if (imported) KageSprites.lookOf(pk) else null)
            ?: looks[pk] ?: looks[byName(realName)])?.takeIf { Office.allowed(it) }

    /**
     * Gives null for a wrong kind, a wrong d tag, a version other than 1, or unparseable content,
     * since runCatching turns JSON errors into null. Blank look ids are dropped. A missing looks
     * object yields an empty map rather than null, so such an event still counts as valid.
     */
    fun parse(ev: Event): Map<String, String>? {
        return runCatching {
            if (ev.kind != 30078 || ev.tag("d")?.getOrNull(1) != D) return null
            val j = JSONObject(ev.content)
            if (j.optInt("v", 0) != 1) return null
            val l = j.optJSONObject("looks") ?: JSONObject()
            l.keys().asSequence().mapNotNull { k -> l.optString(k).takeIf { it.isNotBlank() }?.let { k to it } }.toMap()
        }.getOrNull()
    }

    /** 在 owner/admin 签的有效事件里取最新可解析一条的 looks；没有则得 emptyMap()。*/
    fun newest(events: List<Event>, roles: Map<String, String>): Map<String, String> =
        newestEvent(events, roles)?.let(::parse) ?: emptyMap()

    /**
     * Of the events signed by an owner or admin that pass Event.verified, the newest by createdAt
     * that parse accepts wins. A newer malformed event therefore falls back to an older valid one.
     */
    fun newestEvent(events: List<Event>, roles: Map<String, String>): Event? =
        events.filter { (roles[it.pubkey] == "owner" || roles[it.pubkey] == "admin") && Event.verified(it) }
            .sortedByDescending { it.createdAt }
            .firstOrNull { parse(it) != null }

    /**
     * Gives null for a null event or unparseable content.
     */
    fun spritesField(ev: Event?): JSONObject? =
        ev?.let { runCatching { JSONObject(it.content).optJSONObject("sprites") }.getOrNull() }

    /** look 为 null 时删掉 key，否则设成 look。*/
    fun with(looks: Map<String, String>, key: String, look: String?): Map<String, String> =
        if (look == null) looks - key else looks + (key to look)

    /**
     * For agents {pk1: "Ann"} and looks {"name:Ann": "cat"}, the result is {pk1: "cat"}. The name
     * key is always removed, but an existing pubkey binding is kept rather than overwritten.
     */
    fun settle(looks: Map<String, String>, agents: Map<String, String>): Map<String, String> {
        var out = looks
        for ((pk, name) in agents) {
            val look = out[byName(name)] ?: continue
            out = out - byName(name)
            if (pk !in out) out = out + (pk to look)
        }
        return out
    }

    /** 签一条角色事件；sprites 不为空时一并写入。*/
    fun event(keys: Keys, looks: Map<String, String>, now: Long = System.currentTimeMillis() / 1000,
              sprites: JSONObject? = null): Event =
        Event.sign(keys, 30078, listOf(listOf("d", D)), JSONObject().apply {
            // parse only accepts v equal to 1.
            put("v", 1); put("looks", JSONObject(looks)); if (sprites != null) put("sprites", sprites)
        }.toString(), now)

    /** 从 relay 读最新角色事件，更新 looks 和 KageSprites 的缓存。*/
    fun load(api: KageApi, relayHttp: String, keys: Keys, members: List<KageApi.Member>): Map<String, String> {
        // limit 20 caps how many candidate events are compared.
        val filter = JSONObject().put("kinds", JSONArray().put(30078)).put("#d", JSONArray().put(D)).put("limit", 20)
        // Kind and d tag are checked again here rather than relying only on the relay filter.
        val all = api.query(relayHttp, keys, filter).filter { it.kind == 30078 && it.tag("d")?.getOrNull(1) == D }
        val roles = members.associate { it.pubkey to it.role }
        val latest = newestEvent(all, roles)
        val now = latest?.let(::parse) ?: emptyMap()
        looks.value = now
        spritesNow = spritesField(latest)
        // When KageSprites.read returns null, the sprite cache is set to empty.
        KageSprites.set(KageSprites.read(spritesNow, keys) ?: emptyMap())
        return now
    }

    /** 刷新 2D 里的角色缓存。读失败只记日志。*/
    fun refresh(api: KageApi, relayHttp: String, keys: Keys) {
        // Skips the relay read entirely when the current company shares the Company.LUCAS_AI relay
        // host.
        if (Company.current.relayHost == Company.LUCAS_AI.relayHost) return
        try {
            load(api, relayHttp, keys, api.members(relayHttp, keys))
        } catch (e: Exception) {
            ErrorLog.write("kage-office read failed: ${e.message}")
        }
    }

    /** 先从 relay 读最新 looks，再应用 change 并发布；没变化就不发。*/
    fun save(api: KageApi, relayHttp: String, keys: Keys, members: List<KageApi.Member>,
             change: (Map<String, String>) -> Map<String, String>) {
        // Reading first makes change apply to the relay's latest looks; load also refreshes
        // spritesNow, so the published event keeps the current sprites.
        val now = load(api, relayHttp, keys, members)
        val next = change(now)
        if (next == now) return
        api.publish(relayHttp, keys, event(keys, next, sprites = spritesNow),
            zhEn("办公室角色没存上，请稍后再试", "The office character wasn't saved, please try again later")) { code, _ ->
            if (code == 403) zhEn("你还不是这家公司的成员", "You're not a member of this company yet") else null
        }
        // Only reached after publish returns, so if publish throws, looks keeps the loaded state.
        looks.value = next
    }

    /** 只有受信 owner 能改角色图：保留 relay 上最新 looks，只替换完整 sprites 对象。*/
    fun saveSprites(api: KageApi, relayHttp: String, keys: Keys, members: List<KageApi.Member>,
                    change: (Map<String, KageSprites.Sprite>) -> Map<String, KageSprites.Sprite>) {
        // Checked before any network read.
        if (!Company.isOfficeOwner(keys.pubkeyHex))
            throw KageApi.Problem(zhEn("只有 Mara 的帐号能改角色图", "Only Mara's account can change the character pictures"))
        // The looks returned by load are republished unchanged; load also refreshes
        // KageSprites.sprites, which before reads.
        val now = load(api, relayHttp, keys, members)
        val before = KageSprites.sprites.value
        val next = change(before)
        if (next == before) return
        val field = KageSprites.field(keys, next, Company.officeOwnerKeys() + keys.pubkeyHex)
        api.publish(relayHttp, keys, event(keys, now, sprites = field),
            zhEn("角色图没存上，请稍后再试", "The character picture wasn't saved, please try again later")) { code, _ ->
            if (code == 403) zhEn("你还不是这家公司的成员", "You're not a member of this company yet") else null
        }
        // Updating the cache after publishing lets later save calls carry the new sprites.
        spritesNow = field
        KageSprites.set(next)
    }
}
