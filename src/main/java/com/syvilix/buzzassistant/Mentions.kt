package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** 显示别名 → agent 显示名(仅 office 模式下参与开头点名)。 */
private val ALIASES: Map<String, String> get() = OurTeam.MENTION_ALIASES

/** 群发 @:匹配 @all / @everyone / @所有人 / @全部(后面不能紧跟 ASCII 字母数字)。 */
private val ALL = Regex("@(?:all|everyone|所有人|全部)(?![A-Za-z0-9])", RegexOption.IGNORE_CASE)

/** 认出消息说给谁:@all 全员,显性 @名,或开头点名(含别名);返回目标 pubkey 与正文。 */
fun addressMessage(raw: String, people: List<Pair<String, String>>): Addressed {
    val text = raw.trim()
    // Any @all form wins over explicit names and leading names, so "@all @bob" reaches everyone
    // except hidden agents.
    if (ALL.containsMatchIn(text)) {
        // 全员,但隐身 agent 不收
        return Addressed(people.filter { it.second !in Config.HIDDEN_AGENT_NAMES }.map { it.first }.distinct(), text)
    }
    // 显性 @名:正文里任何位置都算
    val explicit = people.filter { atNamed(text, it.second) }.map { it.first }
    // Explicit @names skip leading-name matching, and the text is kept unchanged.
    if (explicit.isNotEmpty()) return Addressed(explicit, text)
    // Each entry is (pubkey, spoken form, real name); real names speak as themselves, and aliases
    // count only when their real name is in people.
    val named = people.map { Triple(it.first, it.second, it.second) } +
        (if (Company.current.office) ALIASES else emptyMap()).mapNotNull { (alias, real) ->
            people.firstOrNull { it.second == real }?.let { Triple(it.first, alias, real) }
        }
    // Longest first, so "Annabel hi" matches "Annabel" and not "Anna".
    for ((pk, spoken, real) in named.sortedByDescending { it.second.length }) {  // 先匹配最长(避免短名抢走以它开头的长名)
        if (!text.startsWith(spoken, ignoreCase = true)) continue     // 只认开头
        val after = text.substring(spoken.length)
        // 名字必须是整段:下一字若是 ASCII 字母/数字就不算
        val glued = after.firstOrNull()?.let { it.isLetterOrDigit() && it.code < 128 } == true
        if (glued) continue
        val body = after.trimStart(' ', ':', '：', ',', '，', '\n')
        // The leading name is rewritten as "@real", so an alias becomes the agent's display name.
        return Addressed(listOf(pk), "@$real $body".trimEnd())
    }
    // 无匹配:不定向,原文照发
    return Addressed(emptyList(), text)
}

/** True when [text] @-names [name] whole: like @all, an ASCII letter or digit may not follow it. */
fun atNamed(text: String, name: String): Boolean =
    Regex("@" + Regex.escape(name) + "(?![A-Za-z0-9])", RegexOption.IGNORE_CASE).containsMatchIn(text)

/** 发送去向:频道只发给 @ 到的人;线程有 @ 就用,没有就继承线程里的人。 */
fun threadMentions(mentions: List<String>, threadPeople: List<String>, isChannel: Boolean): List<String> =
    if (isChannel) mentions else mentions.ifEmpty { threadPeople }

/** 这条话该说给谁:线程交给 threadPartner;频道按时间重放顶层消息和点选,
 *  取 sticky 目标,没有就回落 fallback。 */
fun partnerFrom(msgs: List<Event>, lucas: Set<String>, nowMs: Long,
                picks: List<Pair<String, Long>> = emptyList(), fallback: String? = "", thread: String? = null): String? {
    if (thread != null) return threadPartner(msgs, lucas, nowMs, thread, fallback)
    val picky = StickyTarget(store = object : StickyTarget.Store {
        override var target: String? = null
        override var lastActivityMs: Long = 0
    })
    val ordered = (msgs
        .filter { !Threads.isReply(it) }
        .map { ev ->
            val at = ev.createdAt * 1000L
            // Each item is held as a deferred action, so messages and picks replay in a single
            // time order.
            at to {
                // A message from lucas sets the target to its non-lucas p tags; anyone else's
                // message only counts as activity.
                if (ev.pubkey in lucas) picky.onSent(ev.tagValues("p").filter { it !in lucas }.distinct(), at)
                else picky.onActivity(ev.pubkey, at)
            }
        } +
        picks.map { (pk, at) -> at to { picky.onSent(listOf(pk), at) } })
        .sortedBy { it.first }
    for ((_, apply) in ordered) apply()
    // Uses fallback when there is no live sticky target; fallback can be null.
    return picky.partner(nowMs) ?: fallback
}

private fun threadPartner(msgs: List<Event>, lucas: Set<String>, nowMs: Long,
                          parent: String, fallback: String?): String? {
    // 沿父链走到 root
    val byId = msgs.associateBy { it.id }
    var rootId: String = parent
    repeat(20) { // 最多 20 层,防环
        // Stops at the first id that is missing or has no parent; a cycle ends after 20 steps.
        val p = byId[rootId]?.let(Threads::parentOf) ?: return@repeat
        rootId = p
    }
    val root = byId[rootId]
    val store = object : StickyTarget.Store {
        override var target: String? = null
        override var lastActivityMs: Long = 0
    }
    val picky = StickyTarget(store = store)
    (listOfNotNull(root) + Threads.group(msgs)[rootId].orEmpty())
        .sortedBy { it.createdAt }
        .forEach { ev ->
            val ts = ev.createdAt * 1000L
            if (ev.pubkey in lucas) picky.onSent(ev.tagValues("p").filter { it !in lucas }.distinct(), ts)
            else picky.onActivity(ev.pubkey, ts)
        }
    // 最近(10 分钟内)有活动 → 继续对号
    val stuck = store.target
    // With 600_000 ms, the target stays only if activity was under 10 minutes ago.
    if (stuck != null && nowMs - store.lastActivityMs < 600_000L) return stuck
    // The root author is used only if not lucas; an unknown root falls to fallback.
    val rootAuthor = root?.takeIf { it.pubkey !in lucas }?.pubkey
    return rootAuthor ?: fallback
}
