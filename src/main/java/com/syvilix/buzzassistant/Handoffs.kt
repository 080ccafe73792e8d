/*
 * Finds requests that known members make of other people and tracks each one from the recipient's
 * later messages. find keeps asks from known pubkeys whose named people other than the sender
 * remain after any p-tag narrowing, newest first. state combines an outside Stage with reply
 * detection. reply and ack split the recipient's matching messages with isAck, and ackEta turns a
 * clock time in an ack into epoch seconds. Hers indexes one message batch by thread root and by
 * top-level message, so repeated lookups reuse that work.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import java.time.Instant
import kotlin.LazyThreadSafetyMode

/** 交接：找出成员向别人提出的请求，并判断对方的回话或「收到」。 */
object Handoffs {

    /** 已知成员发出、点到发送者以外的人的请求；有 @ 标签时只认被 @ 的人。新的在前。 */
    fun find(messages: List<Event>, names: Map<String, List<String>>): List<Handoff> {
        // Built once per call and reused for every event's name lookup.
        val memo = AskMemo.of(names)
        return messages.asSequence()
            .filter { it.pubkey in names && !it.content.startsWith("📱 Robin 从") && AskMemo.isAsk(it) }
            .mapNotNull { ev ->
                val tagged = ev.tagValues("p").toSet()
                // If the event has no p tags, every named person counts; otherwise only named
                // people who are also tagged count.
                val to = memo.named(ev).filter { it != ev.pubkey && (tagged.isEmpty() || it in tagged) }
                if (to.isEmpty()) null else Handoff(ev, ev.pubkey, to)
            }
            .sortedByDescending { it.ev.createdAt }
            .toList()
    }

    /** 一单的状态。 */
    fun state(h: Handoff, who: String, stage: Stage?, messages: List<Event>,
              askerNames: Collection<String> = emptyList()): HandoffState = when {
        // WORKING and SEEN are checked before replies, so they outrank an answer. A reply outranks
        // DONE, which shows only when no reply is found.
        stage == Stage.WORKING -> HandoffState.WORKING
        stage == Stage.SEEN -> HandoffState.QUEUED
        reply(h, who, messages, askerNames) != null -> HandoffState.ANSWERED
        stage == Stage.DONE -> HandoffState.DONE
        else -> HandoffState.SENT
    }

    /** 对方第一条不算「收到」的回话。 */
    fun reply(h: Handoff, who: String, messages: List<Event>,
              askerNames: Collection<String> = emptyList()): Event? =
        answers(h, who, messages, askerNames).firstOrNull { !isAck(it.content) }

    /** 对方第一条「收到」类的回话。 */
    fun ack(h: Handoff, who: String, messages: List<Event>,
            askerNames: Collection<String> = emptyList()): Event? =
        answers(h, who, messages, askerNames).firstOrNull { isAck(it.content) }

    /** 对方对这件事说的话：同一线程内，或 30 分钟内发给提问人的顶层消息。 */
    private fun answers(h: Handoff, who: String, messages: List<Event>,
                        askerNames: Collection<String>): Sequence<Event> =
        messages.asSequence().filter { m ->
            m.pubkey == who && m.createdAt >= h.ev.createdAt && m.id != h.ev.id &&
                (threadRoot(m) ?: m.id).let { it == h.root || (threadRoot(m) == null && m.createdAt - h.ev.createdAt <= REPLY_WINDOW_SECS && toAsker(m, h.from, askerNames)) }
        }

    /**
     * 30 × 60 = 1800 seconds, the window for a top-level message to count as an answer.
     */
    private const val REPLY_WINDOW_SECS = 30 * 60L
    /**
     * The lookarounds forbid adjacent digits, so "9:30" and "09：30" match but "123:45" does not.
     */
    private val ACK_CLOCK = Regex("(?<!\\d)(\\d{1,2})[:：](\\d{2})(?!\\d)")
    /**
     * Anchored with ^, so the confirmation word must open the trimmed text.
     */
    private val ACK_START = Regex("^(?:收到|好的|好|明白|OK|ok|Ok|了解|没问题|马上)")
    /**
     * Unanchored, so one cue anywhere is enough. For example, "收到，10:30前给" passes through the
     * clock-plus-verb branch.
     */
    private val ACK_LATER = Regex("预计|回你|回报|稍后|等下|等等|一会|做完|查完|弄好|\\d{1,2}[:：]\\d{2}\\s*(?:前|回|交|给)|分钟")

    /** 简短、以确认词开头、并说了稍后或时间的消息算「收到」。 */
    fun isAck(text: String): Boolean { val t = text.trim(); return t.length <= 400 && ACK_START.containsMatchIn(t) && ACK_LATER.containsMatchIn(t) }

    /** 收到里写的 HH:MM（KL 时区）→ epoch 秒；早于发送时间的算次日。 */
    fun ackEta(text: String, sentAt: Long): Long? {
        // Only the first clock time in the text is used.
        val m = ACK_CLOCK.find(text) ?: return null
        val h = m.groupValues[1].toInt(); val min = m.groupValues[2].toInt()
        // A text such as "25:00" matches the regex but is rejected here, giving no ETA.
        if (h > 23 || min > 59) return null
        // The time of day is read in the PlanUsage.KL zone.
        val now = Instant.ofEpochSecond(sentAt).atZone(PlanUsage.KL)
        var eta = now.withHour(h).withMinute(min).withSecond(0).withNano(0)
        // Example: an ack sent at 22:00 that says "8:30" gives 08:30 the same day, which is
        // earlier than the send time, so the result becomes 08:30 the next day.
        if (eta.toEpochSecond() < sentAt) eta = eta.plusDays(1)
        return eta.toEpochSecond()
    }

    /** 一批消息的回话索引：按线程根和顶层消息各建一次，多次查询复用。 */
    class Hers(messages: List<Event>) {
        /**
         * i keeps the input-list position so thread and top-level candidates can be compared by
         * order. ack is computed at most once per message, and NONE mode does no locking.
         */
        private class At(val i: Int, val ev: Event) { val ack by lazy(LazyThreadSafetyMode.NONE) { isAck(ev.content) } }
        /**
         * The key is the thread root, or a top-level message's own id, so a top-level message also
         * sits in its own bucket.
         */
        private val byRoot = HashMap<String, MutableList<At>>()
        private val top = ArrayList<At>()

        /** 每个提问人一份缓存，对应 [top]：0 未判，1 发给提问人，2 不是；点名集变了就重建。 */
        private val toAskers = HashMap<String, Pair<Collection<String>, ByteArray>>()

        init {
            for ((i, x) in messages.withIndex()) {
                val r = threadRoot(x)
                byRoot.getOrPut(r ?: x.id) { ArrayList() }.add(At(i, x))
                if (r == null) top.add(At(i, x))
            }
        }

        /** 正式回话。 */
        fun reply(h: Handoff, askerNames: Collection<String> = emptyList()): Event? =
            first(h, askerNames, false)

        /** 「收到」类回话。 */
        fun ack(h: Handoff, askerNames: Collection<String> = emptyList()): Event? =
            first(h, askerNames, true)

        /** 按消息顺序最早的合规回话：线程内，或 30 分钟内发给提问人的顶层消息。 */
        private fun first(h: Handoff, askerNames: Collection<String>, ack: Boolean): Event? {
            val at = h.ev.createdAt
            // This is the first match in list order, not by timestamp, and it checks only the ack
            // kind, not the sender.
            val inThread = byRoot[h.root]?.firstOrNull { it.ev.createdAt >= at && it.ev.id != h.ev.id && it.ack == ack }
            // The slot is reused only when the stored names equal askerNames. Otherwise a zeroed
            // array replaces it, so results from another name set are never reused.
            val known = toAskers.getOrPut(h.from) { askerNames to ByteArray(top.size) }
                .takeIf { it.first == askerNames }?.second
                ?: ByteArray(top.size).also { toAskers[h.from] = askerNames to it }
            var after: At? = null
            for (k in top.indices) {
                // Both collections follow list order, so once a top-level candidate reaches the
                // thread reply's index, the thread reply is earlier and wins.
                val x = top[k]; if (inThread != null && x.i >= inThread.i) break  // 线程内的回话更早
                // The cheap time and id checks run before the toAsker test.
                if (x.ev.createdAt >= at && x.ev.createdAt - at <= REPLY_WINDOW_SECS && x.ev.id != h.ev.id) {
                    // On a cache miss, toAsker runs once and its answer is stored as 1 or 2.
                    val t = known[k]; if (t == 0.toByte()) { val p = toAsker(x.ev, h.from, askerNames); known[k] = if (p) 1 else 2 }
                    if (known[k] == 1.toByte() && x.ack == ack) { after = x; break }
                }
            }
            // after is set only before inThread's index, so preferring it returns the earliest
            // match.
            return (after ?: inThread)?.ev
        }
    }

    /** 消息 @ 了提问人，或 AskMemo 认出是对他说的。 */
    private fun toAsker(m: Event, asker: String, names: Collection<String>): Boolean =
        asker in m.tagValues("p") || AskMemo.says(m, asker, names)

    /** 提问人可被点名的名字。 */
    fun askerNames(asker: String, names: Map<String, List<String>>): List<String> =
        if (asker == Config.LUCAS) listOf("Robin") else names[asker].orEmpty()

    /** 名字本身及按括号、斜杠拆出的各部分，去掉短于两字的并去重。 */
    fun forms(names: List<String>): List<String> =
        (names + names.flatMap { it.split('（', '(', '）', ')', '/').map { t -> t.trim() } })
            .filter { it.length >= 2 }.distinct()

    /** 工作描述去掉「正在」前缀。 */
    fun what(text: String): String = workDescription(text).removePrefix("正在")
}

/** 栏排出清单——有记的照记、新配的栏按名垫到末。 */
fun orderChannels(channels: Map<String, String>, order: List<String>): List<Pair<String, String>> =
    channels.entries.sortedWith(compareBy({ order.indexOf(it.key).let { i -> if (i < 0) Int.MAX_VALUE else i } }, { it.value })).map { it.key to it.value }

/** 把 id 在清单里移动 by 格，到头为止；不在清单里则原样返回。 */
fun moveInOrder(ids: List<String>, id: String, by: Int): List<String> {
    val from = ids.toMutableList(); val i = from.indexOf(id); if (i < 0) return ids
    // The target is clamped before removal. Example: ["a","b","c"] moving "a" by 5 gives to = 2,
    // removal leaves ["b","c"], and the result is ["b","c","a"].
    val to = (i + by).coerceIn(0, from.lastIndex); from.removeAt(i); from.add(to, id); return from
}
