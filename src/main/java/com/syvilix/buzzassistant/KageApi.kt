/*
 * Talks to a company relay server with synchronous OkHttp POSTs: claiming invites, storing and
 * fetching a password-encrypted private key, managing channels and members through signed Nostr
 * events, and reading events back. Every request goes through send, which adds a NIP-98
 * Authorization header when keys are given. send turns a non-2xx status into a Problem, using the
 * message the caller's lambda picks from the status and the server's error text. It turns an
 * IOException into a separate "can't reach" Problem. Event writes count only when the /events
 * reply has accepted=true; /query reads silently drop entries that Event.parse rejects.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Hex
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip49
import com.syvilix.buzzassistant.nostr.sha256
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * KAGE 公司服务器的 HTTP 客户端。带 keys 的请求附上 NIP-98 身份牌子（签名的短命事件），
 * 服务器看牌子知道是谁。
 *
 * 同步执行，必须在子线程调。给人看的报错走 zhEn，中英两版。
 */
class KageApi(private val http: OkHttpClient) {

    /** 带给人看的说明 */
    class Problem(message: String) : Exception(message)

    /**
     * Result of claiming an invite; host falls back to the invite's own host when the reply has
     * none, and communityId is an empty string when the reply omits it.
     */
    data class Joined(val host: String, val communityId: String, val alreadyMember: Boolean)

    /**
     * 领邀请链接：服务器把你记进这家公司。已经是成员也算成功。
     */
    fun join(invite: KageInvite, keys: Keys): Joined {
        val base = invite.relayHttp
        val path = "/api/invites/claim"
        val body = JSONObject().put("code", invite.code)
        /**
         * Order matters: 429 is checked first, then any error text containing "policy" whatever
         * the status, so a 403 mentioning policy gets the terms message rather than the
         * expired-link one; unmatched statuses get send's generic HTTP message.
         */
        val resp = post(base, path, body, keys) { status, err ->
            when {
                status == 429 -> zhEn("试太多次了，请 1 分钟后再试", "Too many tries, please try again in 1 minute")
                err.contains("policy", ignoreCase = true) -> zhEn("这家公司要先同意使用条款，KAGE App 还不能这样加入，请联系老板", "This company requires accepting the terms of use first, which the KAGE app can't do yet. Please contact the owner")
                status == 400 || status == 403 || status == 404 || status == 410 ->
                    zhEn("邀请链接已失效（过期或用过了），请老板重新发一个", "The invite link is no longer valid (expired or already used). Ask the owner to send a new one")
                else -> null
            }
        }
        /**
         * alreadyMember is true only when the reply's status is exactly "already_member"; any
         * other or missing value means a fresh join.
         */
        return Joined(
            host = resp.optString("host", invite.host),
            communityId = resp.optString("community_id"),
            alreadyMember = resp.optString("status") == "already_member",
        )
    }

    /** 在服务器上登记登录帐号：帐号名先到先得（被占用回 409）；密码不合格直接中止。 */
    fun saveAccount(relayHttp: String, account: KageLogin.Account, password: String, priv: ByteArray) {
        // The password is checked locally first, so a weak password throws before any request is
        // made.
        KageLogin.passwordProblem(password)?.let { throw Problem(it) }
        // The body carries the verifier and the NIP-49 ciphertext of the key under the password;
        // the password itself is not put in the body.
        val body = JSONObject()
            .put("account", account.name)
            .put("verifier", KageLogin.verifier(account, password))
            .put("ncryptsec", Nip49.encrypt(priv, password))
        // Signing the auth header with Keys(priv) ties the request to the same key being stored.
        post(relayHttp, "/api/kage/account", body, Keys(priv)) { status, _ ->
            when (status) {
                403 -> zhEn("你还不是这家公司的成员", "You're not a member of this company yet")
                409 -> zhEn("帐号「${account.name}」已经有人用了，换一个", "Account “${account.name}” is already taken, choose another")
                else -> null
            }
        }
    }

    /**
     * KAGE 登录：公司地址 + 帐号 + 密码换回私钥。服务器只收密码的指纹（verifier）；
     * 手机在本地用密码把 ncryptsec 解开。解开后核对公钥，对不上就拒。
     */
    fun signIn(account: KageLogin.Account, password: String): ByteArray {
        // The base URL comes only from the account's tls flag and host; the login path is appended
        // by send.
        val url = (if (account.tls) "https://" else "http://") + account.host
        val path = "/api/kage/login"
        val body = JSONObject()
            .put("account", account.name)
            .put("verifier", KageLogin.verifier(account, password))
        // No keys yet at login, so this request carries no Authorization header.
        val resp = post(url, path, body, keys = null) { status, _ ->
            when (status) {
                401 -> zhEn("帐号或密码不对（错太多次会锁 15 分钟）", "Wrong account or password (too many wrong tries locks it for 15 minutes)")
                429 -> zhEn("试太多次了，请 1 分钟后再试", "Too many tries, please try again in 1 minute")
                else -> null
            }
        }
        // A missing ncryptsec field (getString throws) and a failed decryption both end up as the
        // same "can't be opened" Problem.
        val priv = try {
            Nip49.decrypt(resp.getString("ncryptsec"), password)
        } catch (_: Exception) {
            throw Problem(zhEn("服务器给的钥匙打不开，请联络老板", "The key from the server can't be opened, please contact the owner"))
        }
        // A missing pubkey in the reply reads as an empty string, which never equals a derived
        // key, so it is rejected too.
        if (Keys(priv).pubkeyHex != resp.optString("pubkey")) {
            throw Problem(zhEn("服务器给的钥匙对不上，请联络老板", "The key from the server doesn't match, please contact the owner"))
        }
        return priv
    }

    /**
     * 现铸一条邀请链接（7 天有效，只能用一次）。只有老板/管理员可以。
     */
    fun mintInvite(relayHttp: String, keys: Keys): String {
        // INVITE_SECS is 7 × 24 × 3600 = 604800 seconds, and max_uses 1 makes the link single-use.
        val body = JSONObject().put("ttl_secs", INVITE_SECS).put("max_uses", 1)
        val resp = post(relayHttp, "/api/invites", body, keys) { status, _ ->
            if (status == 403) zhEn("只有老板或管理员可以邀请", "Only the owner or an admin can invite") else null
        }
        return resp.getString("url")
    }

    /**
     * 给新同事用的邀请链接：先保证公司有新人自动加入的频道，再铸链接。
     * 频道这一步失败不拦邀请，只写进错误日志。
     */
    fun inviteLink(relayHttp: String, keys: Keys): String {
        // runCatching swallows any failure here, Problem or not, so the invite is still minted
        // after logging.
        runCatching { ensureDefaultChannel(relayHttp, keys) }
            .onFailure { ErrorLog.write("KAGE default channel", it) }
        return mintInvite(relayHttp, keys)
    }

    /**
     * 公司频道自动落池：往频道打上 auto_join 标，新人领邀请链接加入时就自动落在里面。
     * 已经有落池频道时什么也不做、返回 null；否则把叫 general 的频道（没有就新建一个）
     * 设成落池频道，返回它的 id。
     */
    fun ensureDefaultChannel(
        relayHttp: String,
        keys: Keys,
        newId: () -> String = { java.util.UUID.randomUUID().toString() },
    ): String? {
        // Fetches every channel metadata event (kind 39000) the server returns to this key.
        val filter = JSONObject().put("kinds", JSONArray().put(39000))
        val channels = query(relayHttp, keys, filter)
            .filter { it.tag("d") != null && it.tag("t")?.getOrNull(1) != "dm" }
            .filter { it.tag("closed") == null && it.tag("hidden") == null && it.tag("archived") == null }
        // 已经有落池频道就不用动手。
        if (channels.any { it.tag("auto_join") != null }) return null
        // 已有叫 general 的频道：直接把它收成落池频道。
        val general = channels.firstOrNull {
            // A channel with no name tag gives null, and null never equals "general", so it is
            // skipped.
            it.tag("name")?.getOrNull(1)
                .equals(DEFAULT_CHANNEL, ignoreCase = true)
        }
        // A matching channel whose d tag has no value falls through to creating a new one.
        val channelId = general?.tag("d")?.getOrNull(1) ?: run {
            val id = newId()
            // The new channel is a stream channel named "general", with the freshly generated id
            // in its h tag.
            val ev = Event.sign(
                keys, CREATE_GROUP,
                listOf(listOf("h", id), listOf("name", DEFAULT_CHANNEL),
                    listOf("channel_type", "stream")),
                "",
            )
            // If creation is refused this throws, so the auto_join step below never runs for a
            // channel that doesn't exist.
            publish(relayHttp, keys, ev, zhEn("公司频道没建成", "The company channel wasn't created")) { status, _ ->
                if (status == 403) zhEn("只有老板或管理员可以建公司频道", "Only the owner or an admin can create the company channel") else null
            }
            id
        }
        // Marks the chosen channel with auto_join=true through a metadata-edit event.
        val mark = Event.sign(
            keys, EDIT_METADATA,
            listOf(listOf("h", channelId), listOf("auto_join", "true")), "",
        )
        publish(relayHttp, keys, mark, zhEn("公司频道没设成新人自动加入", "The company channel wasn't set to add new members automatically")) { status, _ ->
            if (status == 403) zhEn("只有老板或管理员可以设公司频道", "Only the owner or an admin can set up the company channel") else null
        }
        return channelId
    }

    /**
     * 公司里新建一个频道（9007）。权限由服务器判，角色不拦在客户端。
     * 同名频道服务器会拦，提示里要说人话。返回新频道 id。
     */
    fun createChannel(
        relayHttp: String,
        keys: Keys,
        name: String,
        newId: () -> String = { java.util.UUID.randomUUID().toString() },
    ): String {
        // The id is made on the client, but it is returned only after publish succeeds, because
        // publish throws on refusal.
        val channelId = newId()
        // The name is trimmed before signing; an empty name is not rejected here and is left to
        // the server.
        val ev = Event.sign(
            keys, CREATE_GROUP,
            listOf(
                listOf("h", channelId), listOf("name", name.trim()),
                listOf("channel_type", "stream"),
            ),
            "",
        )
        publish(relayHttp, keys, ev, zhEn("频道没建成，请稍后再试", "The channel was not created, please try again later")) { status, err ->
            channelProblem(status, err, name)
        }
        return channelId
    }

    /**
     * 改频道名（9002）。重名时走跟建频道一样的人话。
     */
    fun renameChannel(relayHttp: String, keys: Keys, id: String, name: String) {
        val ev = Event.sign(
            keys, EDIT_METADATA,
            listOf(listOf("h", id), listOf("name", name.trim())),
            "",
        )
        publish(relayHttp, keys, ev, zhEn("名字没改成，请稍后再试", "The name was not changed, please try again later")) { status, err ->
            channelProblem(status, err, name)
        }
    }

    /** 建频道 / 改名共用：重名拦一道、权限拦一道，文案一处维护。 */
    internal fun channelProblem(status: Int, err: String, name: String): String? = when {
        // 403 wins over the duplicate-name text. Example: status 400 with error "channel already
        // exists" and name " Sales " gives the duplicate message quoting "Sales".
        status == 403 -> CHANNEL_ADMIN_ONLY
        err.contains("already exists") -> zhEn("已经有叫「${name.trim()}」的频道了", "There's already a channel called “${name.trim()}”")
        else -> null
    }

    /**
     * 删频道（9008）。没有权限时服务器回 403。
     */
    fun deleteChannel(relayHttp: String, keys: Keys, id: String) {
        // Only the h tag names the channel to delete.
        val ev = Event.sign(
            keys, DELETE_GROUP, listOf(listOf("h", id)), "",
        )
        publish(relayHttp, keys, ev, zhEn("频道没删掉，请稍后再试", "The channel was not deleted, please try again later")) { status, _ ->
            if (status == 403) CHANNEL_ADMIN_ONLY else null
        }
    }

    /**
     * 能看见的「员工 DM」：带 kage_staff_dms 旗标拉 39000/39002，交给 staffDmsOf 整理。
     */
    fun staffDms(relayHttp: String, keys: Keys): List<StaffDm> {
        // The flag key goes straight into the filter object beside kinds and limit; at most 1000
        // events are asked for.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(39000).put(39002))
            .put(STAFF_DMS_FLAG, true)
            .put("limit", 1000)
        return staffDmsOf(query(relayHttp, keys, filter), keys.pubkeyHex)
    }

    /** 某个 DM 频道的消息：去重后按时间排好。 */
    fun staffDmMessages(relayHttp: String, keys: Keys, id: String, limit: Int = 300): List<Event> {
        // Messages are kind 9 events tagged #h with the channel id, sent with the same staff flag.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(9))
            .put("#h", JSONArray().put(id))
            .put(STAFF_DMS_FLAG, true)
            .put("limit", limit)
        // distinctBy keeps the first copy of each event id, then messages sort oldest first.
        return query(relayHttp, keys, filter).distinctBy { it.id }.sortedBy { it.createdAt }
    }

    /**
     * 员工列表 + 身份：拿最新的 13534 成员表。
     */
    fun members(relayHttp: String, keys: Keys): List<Member> {
        // Asks for one member-list event, but still picks the newest below in case more come back.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(MEMBER_LIST)).put("limit", 1)
        val latest = query(relayHttp, keys, filter).maxByOrNull { it.createdAt }
        // A tag counts only with at least three entries, name "member" and a 64-character pubkey,
        // e.g. ["member", <64 hex>, "admin"] → Member(pubkey, "admin"); no event gives an empty
        // list.
        return latest?.tags.orEmpty().mapNotNull { t ->
            if (t.size >= 3 && t[0] == "member" && t[1].length == 64) Member(t[1], t[2]) else null
        }
    }

    /**
     * 把自己的显示名写进 kind:0（display_name = name）。
     */
    fun publishName(relayHttp: String, keys: Keys, name: String) =
        publishProfile(relayHttp, keys, name, about = null, picture = null)

    /**
     * 写 kind:0（name + display_name + 可选 about + picture）。空白的 about/picture 不写。
     * 存的是整份新 content（覆盖式）。
     */
    fun publishProfile(relayHttp: String, keys: Keys, name: String, about: String?, picture: String?) {
        // The one name fills both name and display_name.
        val m = JSONObject().put("name", name).put("display_name", name)
        if (!about.isNullOrBlank()) m.put("about", about)
        if (!picture.isNullOrBlank()) m.put("picture", picture)
        // Kind 0 with no tags; the content is the whole profile JSON, so fields left out here are
        // gone from the stored profile.
        val ev = Event.sign(keys, 0, emptyList(), m.toString())
        val bytes = ev.toJson().toByteArray(Charsets.UTF_8)
        // Same steps as publish, done inline so the refusal is logged as "name refused".
        val text = send(relayHttp, "/events", bytes, keys) { status, _ ->
            if (status == 403) zhEn("你还不是这家公司的成员", "You're not a member of this company yet") else null
        }
        val res = runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/events）", "Couldn't read the server's response (/events)"))
        // A reply without an accepted field counts as refused.
        if (!res.optBoolean("accepted", false)) {
            ErrorLog.write("KAGE name refused: ${res.optString("message")}")
            throw Problem(zhEn("名字没存上，请稍后在设定里再改", "Name wasn't saved. Please change it later in Settings"))
        }
    }

    /** 老板/管理员把一人请走：发 9031，规则由服务器拦。 */
    fun removeMember(relayHttp: String, keys: Keys, pubkey: String) {
        // Kind 9031 names the person to remove by a p tag only.
        val ev = Event.sign(keys, REMOVE_MEMBER, listOf(listOf("p", pubkey)), "")
        val bytes = ev.toJson().toByteArray(Charsets.UTF_8)
        // Error texts are matched as substrings in this order, so a 403 saying "relay owner" gets
        // the owner message, not the generic admin one.
        val text = send(relayHttp, "/events", bytes, keys) { status, err ->
            when {
                err.contains("cannot remove yourself") -> zhEn("不能移除自己", "You can't remove yourself")
                err.contains("relay owner") -> zhEn("老板不能被移除", "The owner can't be removed")
                err.contains("admins can only remove members") -> zhEn("管理员只能移除一般成员", "Admins can only remove regular members")
                err.contains("must be admin or owner") || status == 403 -> zhEn("只有老板或管理员可以移除成员", "Only the owner or an admin can remove members")
                // Reached only when the status isn't 403 and none of the earlier texts matched.
                err.contains("member not found") -> zhEn("这个人已经不在公司了", "This person is no longer in the company")
                else -> null
            }
        }
        val res = runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/events）", "Couldn't read the server's response (/events)"))
        if (!res.optBoolean("accepted", false)) {
            ErrorLog.write("KAGE remove refused: ${res.optString("message")}")
            throw Problem(zhEn("没移除成功，请稍后再试", "Couldn't remove them, please try again later"))
        }
    }

    /**
     * 频道成员增减（NIP-29：9000 put-user / 9001 remove-user，p 标 + 可选 role）。
     * 角色不拦在客户端，由服务器判，拦下时翻成人话。
     */
    fun setChannelMember(
        relayHttp: String, keys: Keys,
        channel: String, member: String, add: Boolean, role: String? = null,
    ) {
        // role 仅在 put-user 时带（"p", pubkey, role）；remove 只带 p。
        val p = if (add && role != null) listOf("p", member, role) else listOf("p", member)
        // add picks put-user (9000), otherwise remove-user (9001); the h tag names the channel.
        val ev = Event.sign(
            keys, if (add) PUT_USER else REMOVE_USER,
            listOf(listOf("h", channel), p), "",
        )
        val bytes = ev.toJson().toByteArray(Charsets.UTF_8)
        // Channel-level refusals are checked before the company-level 403/"must be" text, so they
        // keep their more specific message.
        val text = send(relayHttp, "/events", bytes, keys) { status, err ->
            when {
                err.contains("actor not authorized") || err.contains("not a channel member") ->
                    zhEn("你不是这个频道的管理员，改不了它的成员", "You're not an admin of this channel, so you can't change its members")
                status == 403 || err.contains("must be") -> zhEn("只有老板或管理员可以改频道成员", "Only the owner or an admin can change channel members")
                else -> null
            }
        }
        val res = runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/events）", "Couldn't read the server's response (/events)"))
        if (!res.optBoolean("accepted", false)) {
            ErrorLog.write("KAGE channel member ${if (add) "add" else "remove"} refused: ${res.optString("message")}")
            throw Problem(zhEn("频道成员没改成，请稍后再试", "Couldn't change the channel's members, please try again later"))
        }
    }

    /**
     * Roles are compared as exact strings "owner", "admin" and "member"; any other role can
     * neither invite nor remove.
     */
    data class Member(val pubkey: String, val role: String) {
        /** 老板/管理员都能发邀请链接。 */
        val canInvite: Boolean get() = role == "owner" || role == "admin"
        /** 能不能移除对方：不能移除自己；老板能移除非老板，管理员只能移除一般成员。 */
        fun canRemove(other: Member): Boolean = other.pubkey != pubkey && when (role) {
            "owner" -> other.role != "owner"
            "admin" -> other.role == "member"
            else -> false
        }
    }

    /** 应用一组 (channelId, add)：逐条 setChannelMember，收集失败 {channelId: 理据}（整批不回滚）。add=true 加、false 移除。 */
    fun applyChannelOps(
        relayHttp: String, keys: Keys, member: String, ops: List<Pair<String, Boolean>>,
    ): Map<String, String> = buildMap {
        // Each op runs on its own and only Problem is caught. Any other exception stops the loop
        // and leaves earlier ops applied. No role is passed, so put-user carries only the p tag.
        ops.forEach { (c, add) ->
            try { setChannelMember(relayHttp, keys, c, member, add) }
            catch (e: Problem) { put(c, e.message.orEmpty()) }
        }
    }

    /**
     * 频道花名册：拉该频道的 39001 + 39002，交给 KagePerms.channelRoster 整理。
     */
    fun channelRoster(relayHttp: String, keys: Keys, channel: String): Map<String, String> {
        // Asks for at most 10 roster events for the one channel via #d.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(39001).put(39002))
            .put("#d", JSONArray().put(channel))
            .put("limit", 10)
        return KagePerms.channelRoster(query(relayHttp, keys, filter))
    }

    /**
     * 一批频道的管理员集合：只取 kind 39001、#d=channels，每个频道取最新一份。
     * 返回 {d: {admin pubkeys}}，查不到的频道不在结果里。
     */
    fun channelAdmins(relayHttp: String, keys: Keys, channels: Collection<String>): Map<String, Set<String>> {
        // No channels means no request at all.
        if (channels.isEmpty()) return emptyMap()
        val ds = channels.toSet()
        // The limit equals the number of distinct channels asked for.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(39001))
            .put("#d", JSONArray(ds.toList()))
            .put("limit", ds.size)
        // Results are re-filtered to the requested d values, which also ensures each kept event
        // has the d value that groupBy reads; only the newest event per channel reaches
        // KagePerms.channelAdmins.
        return query(relayHttp, keys, filter)
            .filter { it.tag("d")?.getOrNull(1) in ds }
            .groupBy { it.tag("d")!![1] }
            .mapValues { (_, evs) -> KagePerms.channelAdmins(evs.maxBy { it.createdAt }) }
    }

    /**
     * 公司频道台：带 kage_company_channels 旗标拉 39000/39002，交给 KagePerms.companyChannels 整理。
     */
    fun companyChannels(relayHttp: String, keys: Keys): List<CompanyChannel> {
        // No limit is set, so the server's default applies.
        val filter = JSONObject()
            .put("kinds", JSONArray().put(39000).put(39002))
            .put(COMPANY_CHANNELS_FLAG, true)
        return KagePerms.companyChannels(query(relayHttp, keys, filter))
    }

    /**
     * 公司设定里的办公室开关：只认 owners 发的最新一份 kage-company 设定。
     * 没有 owners 或找不到设定就返回 null；内容读不懂算关。
     */
    fun office(relayHttp: String, keys: Keys, owners: List<String>): Boolean? {
        // With no owners there is nobody to trust, so no request is made.
        if (owners.isEmpty()) return null
        val filter = JSONObject()
            .put("kinds", JSONArray().put(COMPANY_SETTINGS))
            .put("authors", JSONArray(owners)).put("#d", JSONArray().put(COMPANY_D))
        // Author and d are checked again on the client, so events from non-owners or with another
        // d are ignored even if returned.
        val latest = query(relayHttp, keys, filter)
            .filter { it.pubkey in owners && it.tag("d")?.getOrNull(1) == COMPANY_D }
            .maxByOrNull { it.createdAt }
        // No event → null; content that isn't JSON → false; JSON without "office" → false.
        return latest?.let { runCatching { JSONObject(it.content).optBoolean("office", false) }.getOrDefault(false) }
    }

    /**
     * 改办公室开关：写公司设定（30078，d=kage-company），服务器只让老板改。
     */
    fun setOffice(relayHttp: String, keys: Keys, on: Boolean) {
        // The d tag "kage-company" plus kind 30078 is the same pair that office() filters on when
        // reading.
        val d = listOf(listOf("d", COMPANY_D))
        val body = JSONObject().put("office", on).toString()
        val ev = Event.sign(keys, COMPANY_SETTINGS, d, body)
        val bytes = ev.toJson().toByteArray(Charsets.UTF_8)
        val text = send(relayHttp, "/events", bytes, keys) { status, _ ->
            if (status == 403) zhEn("只有老板可以改办公室开关", "Only the owner can change the office switch") else null
        }
        val res = runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/events）", "Couldn't read the server's response (/events)"))
        if (!res.optBoolean("accepted", false)) {
            ErrorLog.write("KAGE office refused: ${res.optString("message")}")
            throw Problem(zhEn("办公室开关没存上，请稍后再试", "The office switch wasn't saved, please try again later"))
        }
    }

    /**
     * 主频道：在我加入的频道里挑非 DM 的，落池频道优先、再按名字排，取第一个；没有就返回空串。
     */
    fun mainChannel(relayHttp: String, keys: Keys): String {
        // First query: membership events (39002) that tag my pubkey, reduced to the distinct
        // channel ids in their d tags.
        val mine = query(relayHttp, keys, JSONObject()
            .put("kinds", JSONArray().put(39002))
            .put("#p", JSONArray().put(keys.pubkeyHex))
        ).mapNotNull { it.tag("d")?.getOrNull(1) }.distinct()
        // An empty string means "not in any channel"; callers get no null here.
        if (mine.isEmpty()) return ""
        // Second query: metadata for only those channels, re-checked against the id list.
        val metas = query(relayHttp, keys, JSONObject()
            .put("kinds", JSONArray().put(39000))
            .put("#d", JSONArray(mine))
        ).filter { it.tag("d")?.getOrNull(1) in mine }
            .filter { it.tag("t")?.getOrNull(1) != "dm" && (it.tag("t") != null || it.tag("hidden") == null) }
        return metas.sortedWith(
            compareBy({ it.tag("auto_join") == null }, { it.tag("name")?.getOrNull(1) ?: "\uFFFF" })
        ).firstOrNull()?.tag("d")?.getOrNull(1).orEmpty()
    }

    /** 发一条事件到 /events；服务器没收（accepted=false）就报 refused。 */
    internal fun publish(
        relayHttp: String, keys: Keys, ev: Event,
        refused: String, problem: (Int, String) -> String?,
    ) {
        // Serializes the signed event once; those exact bytes are both hashed into the auth header
        // and sent.
        val bytes = ev.toJson().toByteArray(Charsets.UTF_8)
        val text = send(relayHttp, "/events", bytes, keys, problem)
        val res = runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/events）", "Couldn't read the server's response (/events)"))
        if (!res.optBoolean("accepted", false)) {
            // The server message is cut to 200 characters for the log; the user sees only the
            // caller's refused text.
            ErrorLog.write("KAGE kind ${ev.kind} refused: ${res.optString("message").take(200)}")
            throw Problem(refused)
        }
    }

    internal fun query(relayHttp: String, keys: Keys, filter: JSONObject): List<Event> {
        // The filter is wrapped in a one-element JSON array as the request body.
        val body = JSONArray().put(filter).toString().toByteArray(Charsets.UTF_8)
        // No per-call messages, so any non-2xx on a read gets send's generic HTTP message.
        val text = send(relayHttp, "/query", body, keys) { _, _ -> null }
        val arr = runCatching { JSONArray(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（/query）", "Couldn't read the server's response (/query)"))
        // Entries that aren't objects or that Event.parse rejects are skipped, not reported.
        return (0 until arr.length()).mapNotNull { i -> runCatching { Event.parse(arr.getJSONObject(i)) }.getOrNull() }
    }

    /**
     * For the plain JSON endpoints: sends the object and requires a JSON object back, naming the
     * path in the error.
     */
    private fun post(
        base: String, path: String, json: JSONObject, keys: Keys?,
        problem: (status: Int, err: String) -> String?,
    ): JSONObject {
        val body = json.toString().toByteArray(Charsets.UTF_8)
        val text = send(base, path, body, keys, problem)
        return runCatching { JSONObject(text) }.getOrNull()
            ?: throw Problem(zhEn("服务器回的资料看不懂（$path）", "Couldn't read the server's response ($path)"))
    }

    /** 真正出网：keys 非空就拼 NIP-98 牌子。返回响应正文；不是 2xx 就把服务器的话翻成给人看的说明。 */
    private fun send(
        base: String, path: String, body: ByteArray, keys: Keys?,
        problem: (status: Int, err: String) -> String?,
    ): String {
        // The auth event binds the full URL, POST and the exact body bytes, so the payload hash
        // matches what is sent.
        val request = Request.Builder().url(base + path).post(body.toRequestBody(JSON)).apply {
            if (keys != null) header("Authorization", nip98(keys, base + path, "POST", body))
        }.build()
        // 网络层（连不上/超时/证书）不是业务拒——单列一条人话。
        val (status, text) = try {
            // use closes the response; a missing body reads as an empty string.
            http.newCall(request).execute().use { resp -> resp.code to (resp.body?.string().orEmpty()) }
        } catch (e: java.io.IOException) {
            // Only the part after "://" is shown in the log and the message.
            ErrorLog.write("KAGE $path unreachable (${base.substringAfter("://")}): ${e.javaClass.simpleName}: ${e.message}")
            throw Problem(zhEn("连不上公司服务器（${base.substringAfter("://")}），请检查网络", "Can't reach the company server (${base.substringAfter("://")}). Please check your network"))
        }
        if (status !in 200..299) {
            // The server's "error" field is read if the body is JSON; otherwise err is empty and
            // only the status can match.
            val err = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
            ErrorLog.write("KAGE $path → HTTP $status $err")
            // When the caller's lambda returns null, the generic message includes the HTTP status.
            throw Problem(problem(status, err) ?: zhEn("服务器出错（HTTP $status），请稍后再试", "Server error (HTTP $status), please try again later"))
        }
        return text
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        /**
         * 604800 seconds; inviteText's "7 days" wording relies on this value.
         */
        const val INVITE_SECS = 7L * 24 * 3600

        /** 建/改/删频道被拒（403）时的统一人话。 */
        val CHANNEL_ADMIN_ONLY get() = zhEn("只有老板或管理员可以新增、改名或删除频道", "Only the owner or an admin can add, rename or delete channels")

        /**
         * Event kind numbers used when signing writes and building query filters.
         */
        const val MEMBER_LIST = 13534
        const val PUT_USER = 9000
        const val REMOVE_USER = 9001
        const val REMOVE_MEMBER = 9031
        const val COMPANY_SETTINGS = 30078
        /**
         * Shared by setOffice and office(); both must use the same d value for the switch to be
         * found.
         */
        const val COMPANY_D = "kage-company"
        /**
         * Placed as an extra key in the query filter object, beside kinds.
         */
        const val COMPANY_CHANNELS_FLAG = "kage_company_channels"
        const val CREATE_GROUP = 9007
        const val EDIT_METADATA = 9002
        const val DELETE_GROUP = 9008
        const val STAFF_DMS_FLAG = "kage_staff_dms"
        const val DEFAULT_CHANNEL = "general"

        /** 从 39000/39002 事件整理员工 DM：只留 dm 类（或没有 t 却带 hidden 的），成员优先取 39002 的
         *  p 标签，去掉自己（只剩自己时保留），没人的丢掉、新的在上。 */
        fun staffDmsOf(events: List<Event>, me: String): List<StaffDm> {
            // Newest membership event per channel id, used ahead of the metadata's own p tags.
            val members = newest(events, 39002)
            // A channel counts as a DM when t=dm, or when it has no t tag but carries hidden.
            return newest(events, 39000)
                .filterValues { it.tag("t")?.getOrNull(1) == "dm" || it.tag("t") == null && it.tag("hidden") != null }
                .map { (id, meta) ->
                    val tags = members[id]?.tagValues("p") ?: meta.tagValues("p")
                    // Keeps only 64-character values, once each.
                    val pubkeys = tags.filter { it.length == 64 }.distinct()
                    // Example: [me, A] → [A]; [me] alone stays [me], so a self-only DM isn't
                    // dropped by the empty check below.
                    val others = pubkeys.filter { it != me }.ifEmpty { pubkeys }
                    // The DM's time is its metadata event's created_at, which drives the
                    // newest-first sort.
                    StaffDm(id, others, meta.createdAt)
                }
                .filter { it.members.isNotEmpty() }
                .sortedByDescending { it.at }
        }

        /** 按 d 标签留每组最新一份。 */
        private fun newest(events: List<Event>, kind: Int): Map<String, Event> =
            events.filter { it.kind == kind && it.tag("d")?.getOrNull(1)?.isNotEmpty() == true }
                .groupBy { it.tag("d")!![1] }
                .mapValues { (_, group) -> group.maxBy { it.createdAt } }

        /**
         * 发给同事的整段话：一句前言，链接单独成行，后面跟一句使用规矩。
         */
        fun inviteText(company: String, link: String) = zhEn(
            "邀请你加入「$company」的 KAGE：\n$link\n（7 天内有效，只能用一次。手机装 KAGE 后点链接，或打开 KAGE 贴上链接。）",
            "You're invited to join “$company” on KAGE:\n$link\n(Valid for 7 days, one use only. Install KAGE on your phone and tap the link, or open KAGE and paste the link.)",
        )

        /**
         * NIP-98 HTTP Auth：kind 27235 事件，内容留空，标签钉死请求地址、方法、随机数和正文哈希。
         * pubkey/created_at/id/sig 一概由 Event.sign 算。
         */
        fun nip98(
            keys: Keys, url: String, method: String, body: ByteArray,
            now: Long = System.currentTimeMillis() / 1000,
            nonce: String = java.util.UUID.randomUUID().toString(),
        ): String {
            // u, method, nonce and a hex SHA-256 of the body; the u value is the full URL string
            // as passed in.
            val tags = listOf(
                listOf("u", url),
                listOf("method", method),
                listOf("nonce", nonce),
                listOf("payload", Hex.encode(sha256(body))),
            )
            // The timestamp is passed in explicitly, so tests can fix both now and nonce.
            val ev = Event.sign(keys, 27235, tags, "", now)
            // Header value is "Nostr " followed by the Base64 of the signed event's JSON.
            return "Nostr " + java.util.Base64.getEncoder().encodeToString(ev.toJson().toByteArray(Charsets.UTF_8))
        }
    }
}
