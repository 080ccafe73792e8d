/*
 * Builds a task board from the "## 进行中" table of a markdown progress file, then round-trips it
 * through versioned JSON that is published as a signed, NIP-44-encrypted event and parsed back.
 * read() feeds the table cells through short, doersOf and state to make Rows. withCancelled then
 * overlays cancelled task numbers, which are kept as a number-to-seconds map that cancelledJson,
 * cancelledOf and pruneCancelled store and age out. The doer name-matching rule links rows to
 * agents: of and workingOf count a member's tasks, and doerKeys, cancelTargets and cancelNote
 * address cancellations. messageFor finds the latest event about a row.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.nostr.Nip44
import org.json.JSONArray
import org.json.JSONObject

/** 看板：任务 × 干活的(s) × 状态。 */
data class TaskBoard(val at: Long, val rows: List<Row>) {

    data class Row(val num: String, val what: String, val doers: String, val due: String, val state: State)

    /** [old] 是写进 JSON "s" 字段的旧状态名，为空时写本名。 */
    enum class State(private val zh: String, val color: Long, val old: String?, private val en: String) {
        /**
         * Only WAITING_OTHER, STUCK and CANCELLED set old, and all three write "PAUSED" as their
         * legacy name.
         */
        WORKING("正在做", 0xFF16A34A, null, "Working"),
        QUEUED("排队中", 0xFF475569, null, "Queued"),
        WAITING_YOU("等你回", 0xFFEA580C, null, "Waiting on you"),
        WAITING_OTHER("等别人", 0xFF2563EB, "PAUSED", "Waiting on others"),
        STUCK("卡住了", 0xFFDC2626, "PAUSED", "Stuck"),
        PAUSED("暂停", 0xFF7C3AED, null, "Paused"),
        CANCELLED("已取消", 0xFF9CA3AF, "PAUSED", "Cancelled");

        val label: String get() = zhEn(zh, en)

        /**
         * SHOWN holds all seven states, in display order rather than declaration order.
         */
        companion object {
            /** 看板显示顺序 */
            val SHOWN = listOf(WAITING_YOU, WORKING, STUCK, WAITING_OTHER, QUEUED, PAUSED, CANCELLED)
        }
    }

    /** "s" 给只认旧状态名的读者，"x" 是当前状态名。 */
    fun toJson(): String = JSONObject().put("v", 1).put("at", at).put("rows", JSONArray(rows.map {
        // A STUCK row writes s="PAUSED" and x="STUCK". Because parse prefers x, a round trip keeps
        // STUCK, while a reader of s alone sees PAUSED.
        JSONObject().put("n", it.num).put("w", it.what).put("d", it.doers).put("t", it.due)
            .put("s", it.state.old ?: it.state.name).put("x", it.state.name)
    })).toString()

    /** 这个 doer 的任务，"在做的"排前面 */
    fun of(name: String?): List<Row> {
        // A null or blank name matches no row, because doer would otherwise be asked to match an
        // empty token.
        if (name.isNullOrBlank()) return emptyList()
        val mine = rows.filter { doer(it, name) }
        // sortedBy is stable, so WORKING rows move to the front and the rest keep their board
        // order.
        return mine.sortedBy { if (it.state == State.WORKING) 0 else 1 }
    }

    /** 把已取消编号的行标成 CANCELLED。 */
    fun withCancelled(cancelled: Map<String, Long>): TaskBoard =
        if (cancelled.isEmpty() || rows.none { it.num in cancelled }) this
        else copy(rows = rows.map { if (it.num in cancelled) it.copy(state = State.CANCELLED) else it })

    /** 这几位成员手上"正在做"的件数；同一件任务有好几个干活的时只算一件。 */
    fun workingOf(names: List<String>): Int =
        names.flatMap { of(it) }.distinct().count { it.state == State.WORKING }

    companion object {
        /** 看板事件的 d 标签 */
        const val D_TAG = "robin-ai-task-board"

        const val READ_SECS = 30L

        const val RESEND_SECS = 600L

        /** 看板超过这么多秒没更新就提示 */
        const val STALE_SECS = 1200L

        /** 取消记录保留两周 */
        const val CANCEL_KEEP_SECS = 14 * 24 * 3600L

        /** 按任务名认消息时取的字数 */
        const val TOPIC_CHARS = 12

        /**
         * The content is toJson encrypted under the conversation key formed from these keys and
         * their own public key. The d tag lets a newer board event take the place of the older
         * one.
         */
        fun event(keys: Keys, b: TaskBoard) = Event.sign(
            keys, 30078, listOf(listOf("d", D_TAG)),
            Nip44.encrypt(b.toJson(), keys.conversationKey(keys.pubkeyHex))
        )

        /** 不在线时把"正在做"显示成排队中 */
        fun shown(rows: List<Row>, live: Boolean) =
            if (live) rows else rows.map { if (it.state == State.WORKING) it.copy(state = State.QUEUED) else it }

        /**
         * An entry is kept only while its age is under 1209600 seconds. Cancelled at 1000 and
         * checked at 1210600, the age equals the limit, so the entry is dropped.
         */
        fun pruneCancelled(cancelled: Map<String, Long>, nowSec: Long): Map<String, Long> =
            cancelled.filterValues { nowSec - it < CANCEL_KEEP_SECS }

        /** #编号（半角或全角 #），后面不能紧跟数字 */
        fun numberIn(num: String): Regex = Regex("[#＃]" + Regex.escape(num) + "(?!\\d)")

        fun messageFor(row: Row, events: Collection<Event>): Event? {
            // 先按 #编号 找最新的一条
            if (row.num.isNotBlank()) {
                // For num "3", "#3 done" and "＃3，" match, but "#31" does not.
                val n = numberIn(row.num)
                events.filter { n.containsMatchIn(it.content) }.maxByOrNull { it.createdAt }?.let { return it }
            }
            // 找不到再按任务名开头认
            val key = topicKey(row.what) ?: return null
            // This fallback is reached when num is blank or no event mentions the number. It
            // returns the newest event whose content contains the topic key.
            return events.filter { it.content.contains(key) }.maxByOrNull { it.createdAt }
        }

        /** 任务名开头几个字；太短就不拿来认 */
        internal fun topicKey(what: String): String? =
            what.removeSuffix("…").trim().take(TOPIC_CHARS).trim().let { if (it.length >= 4) it else null }

        /** 名字能对上这一行干活的那些 agent */
        fun doerKeys(row: Row, agents: List<String>, namesOf: (String) -> List<String>): List<String> =
            agents.distinct().filter { pk -> namesOf(pk).any { it.isNotBlank() && doer(row, it) } }

        /**
         * Duplicate names are mentioned once. With no names, trim removes the leading space.
         */
        fun cancelNote(row: Row, names: List<String>): String =
            (names.distinct().joinToString(" ") { "@$it" } +
                " 【取消】#" + row.num + " " + row.what +
                "：Robin 在看板按了取消，做完这一步就停，不要再接着做").trim()

        /**
         * lead is appended after the matched doers, and distinct drops it if it was already among
         * them.
         */
        fun cancelTargets(row: Row, agents: List<String>, namesOf: (String) -> List<String>,
                          lead: String? = null): List<String> =
            (doerKeys(row, agents, namesOf) + listOfNotNull(lead)).distinct()

        fun cancelledJson(m: Map<String, Long>): String = JSONObject(m).toString()

        /**
         * Null input parses as an empty object. Malformed JSON or any value that is not a number
         * makes the whole result empty.
         */
        fun cancelledOf(json: String?): Map<String, Long> = try {
            val o = JSONObject(json ?: "{}")
            o.keys().asSequence().associateWith { o.getLong(it) }
        } catch (e: Exception) {
            emptyMap()
        }

        /**
         * at of 0 or less means no timestamp, so it never reports stale. Otherwise it reports
         * stale only when more than 1200 seconds have passed.
         */
        fun stale(at: Long, nowSec: Long): String? =
            if (at > 0 && nowSec - at > STALE_SECS) zhEn(
                "看板 ${WorkBoard.elapsed(at, nowSec)}没更新",
                "Board not updated for ${WorkBoard.elapsed(at, nowSec)}"
            ) else null

        fun parse(json: String): TaskBoard? = try {
            val o = JSONObject(json)
            // A missing "v" reads as 0 through optInt, so unversioned JSON is rejected.
            if (o.optInt("v") != 1) null
            else {
                val a = o.getJSONArray("rows")
                TaskBoard(o.getLong("at"), (0 until a.length()).mapNotNull { i ->
                    val r = a.getJSONObject(i)
                    // x is tried before s. A row where neither names a known state is dropped, not
                    // failed.
                    listOf(r.optString("x"), r.optString("s"))
                        .firstNotNullOfOrNull { n -> State.entries.firstOrNull { it.name == n } }
                        ?.let { Row(r.optString("n"), r.optString("w"), r.optString("d"), r.optString("t"), it) }
                })
            }
        } catch (e: Exception) {
            null
        }

        private val OVERSEE = Regex("裁定|审|汇总|总结|验收|拍板|final|看稿|把关")

        fun read(markdown: String, at: Long): TaskBoard {
            val rows = kotlin.collections.mutableListOf<Row>()
            var inTable = false
            for (line in markdown.lineSequence()) {
                // Each "## " heading switches table reading on only if it is the 进行中 section, so
                // rows under other headings are ignored.
                if (line.startsWith("## ")) { inTable = line.startsWith("## 进行中"); continue }
                if (!inTable || !line.startsWith("|")) continue
                // For "| 3 | Task | a；b | x | Fri | 进行中 |", the cells become [3, Task, a；b, x,
                // Fri, 进行中]. The cell at index 3 is never used.
                val c = line.trim().trim('|').split('|').map { it.trim() }
                if (c.size < 6 || c[0].toIntOrNull() == null) continue
                // A terminal state returns null, so the row is skipped.
                rows += Row(c[0], short(c[1], 40), doersOf(c[2]), short(c[4], 30), state(c[5]) ?: continue)
            }
            return TaskBoard(at, rows)
        }

        /** 干活的那格按；分段：第一段总留，其后写裁定/验收之类的是把关的人，
         *  不是干活的人，不算进 doers。 */
        internal fun doersOf(cell: String): String {
            val parts = cell.split('；', ';').map { it.trim() }.filter { it.isNotEmpty() }
            // "alice；bob 验收" becomes "alice". The first segment stays even if it matches OVERSEE,
            // and the result is cut to 120 characters.
            return parts.filterIndexed { i, p -> i == 0 || OVERSEE.find(p) == null }
                .joinToString("；").take(120)
        }

        /** 状态单元格：开头是终态（✅/完成/结案/取消/上线）= 不在表里 */
        internal fun state(s: String): State? {
            // Only the text before the first separator is checked for terminal words. "完成：…" is
            // dropped, but "进行中（快完成）" stays WORKING.
            val head = s.split('：', ':', '；', ';', '（', '(').first()
            if (Regex("✅|完成|结案|取消|上线").containsMatchIn(head)) return null
            return when {
                s.contains("进行中") -> State.WORKING
                s.contains("卡住") -> State.STUCK
                // This must run before the plain "等" check, since "等你" also contains "等".
                Regex("等 ?Robin|等他|等你|已交 ?Robin").containsMatchIn(s) -> State.WAITING_YOU
                s.contains("等") -> State.WAITING_OTHER
                Regex("待办|待开工|已派|排").containsMatchIn(s) -> State.QUEUED
                s.contains("暂停") -> State.PAUSED
                else -> State.QUEUED
            }
        }

        internal fun short(s: String, max: Int): String {
            // "Build app（phase 2）" becomes "Build app". If the cell starts with a bracket, the
            // whole trimmed text is used instead.
            var t = s.substringBefore('（').substringBefore('(').trim()
            if (t.isEmpty()) t = s.trim()
            // "标题：数字…" 只留冒号前的标题
            val colon = t.indexOfFirst { it == '：' || it == ':' }
            // "Title：3 items" becomes "Title", but "10:30" is kept because a digit comes before
            // the colon.
            if (colon > 0 && !t[colon - 1].isDigit() &&
                t.drop(colon + 1).trimStart().firstOrNull()?.isDigit() == true
            ) t = t.take(colon).trim()
            t = t.replace("`", "")
            // With max 40, a 45-character title becomes its first 39 characters plus "…".
            return if (t.length > max) t.take(max - 1) + "…" else t
        }

        /** name 是否是这一行干活的之一：纯 ASCII 的词要整词对上，其余按包含算 */
        fun doer(row: Row, name: String): Boolean {
            val n = name.trim().lowercase()
            if (n.isEmpty()) return false
            val words = Regex("\\s+").split(n)
            // Tokens under 2 characters never match. An ASCII token must equal a whole word of the
            // name, so "bob" matches "Bob Smith" but not "bobby". A non-ASCII token matches when
            // either string contains the other.
            return row.doers.lowercase().split(Regex("""[\s＋+、，,（）()／/：:]+""")).any { t ->
                t.length >= 2 &&
                    (if (t.all { it.code < 128 }) words.contains(t) else (t.contains(n) || n.contains(t)))
            }
        }
    }
}
