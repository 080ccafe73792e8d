/*
 * Describes the scheduled tasks on a Windows machine as a JSON snapshot, and handles the pause,
 * resume and delete requests sent back for them. Task.json and head build the payload. toJson
 * sends it whole, while parts splits it by task into several packages whose first one carries the
 * package count. On the receiving side, Joiner rebuilds the snapshot through parse from packages
 * that share one at value. Requests are plain text "time action name[@host]": askContent builds
 * them, parseAsk checks them against ACTIONS and SAFE_NAME, and askHost with askIsFor decide which
 * machine they are for.
 */
package com.syvilix.buzzassistant

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Windows 端定时任务的快照。
 *
 * 包的格式：{"at":epoch,"host":…,"done":{…},"tasks":[{"name","state","next","last","result","what","agent","topic","schedule","wake"}]}；
 * 太大时由 [parts] 拆成几包，收端用 [Joiner] 拼回。
 */
data class WinTasks(val at: Long, val tasks: List<Task>, val done: Done? = null, val host: String = "") {

    /** 上一次停/恢复/删除动作的回执。 */
    data class Done(val at: Long, val action: String, val name: String, val ok: Boolean, val note: String)

    /** 一个任务；动作永远指着 [name] 这个内部名发给 Windows。 */
    data class Task(
        val name: String, val state: String, val nextRun: Long, val lastRun: Long, val result: Long,
        val what: String = "",
        // 这条任务叫醒的是谁（64 位十六进制 ID），没有就是空串。
        val agent: String = "",
        // 一句话讲用途，App 上优先显示它，没有才用原名。
        val topic: String = "",
        // 几点启动、多久一次的人话版。
        val schedule: String = "",
        // 叫醒时发出的那段话。
        val wake: String = ""
    ) {
        /** 在 Windows 上已停用。 */
        val paused: Boolean get() = state == "Disabled"

        /** 正在执行。 */
        val running: Boolean get() = state == "Running"

        /** 归属组——只从名字里判（见 [ownerOf]）。 */
        val owner: String get() = ownerOf(name)

        /** 谁的——优先用 Windows 传来的 agent，没有才按名字倒推。 */
        val who: String get() = agent.ifEmpty { ownerKeyOf(name) }

        /** 用途（人话）：有就 topic，没有退回换过旧名的原名。 */
        val title: String get() = topic.ifBlank { newNames(name) }

        /** 系统核心组。 */
        val core: Boolean get() = owner == "系统"

        /** 停它之前要先问一句——系统核心且没在停。 */
        val pauseAsks: Boolean get() = core && !paused

        /** 停了之后的后果说明。 */
        val pauseEffect: String get() = pauseEffectOf(name, what)

        /**
         * Zero numbers and empty strings are left out to keep packages small; parse reads missing
         * keys back as 0 or "", so the task survives the round trip unchanged apart from what and
         * wake being cut to WHAT_CHARS and WAKE_CHARS.
         */
        internal fun json() = JSONObject()
            .put("name", name).put("state", state)
            .apply { if (nextRun != 0L) put("next", nextRun) }
            .apply { if (lastRun != 0L) put("last", lastRun) }
            .apply { if (result != 0L) put("result", result) }
            .apply { if (what.isNotEmpty()) put("what", what.take(WHAT_CHARS)) }
            .apply { if (agent.isNotEmpty()) put("agent", agent) }
            .apply { if (topic.isNotEmpty()) put("topic", topic) }
            .apply { if (schedule.isNotEmpty()) put("schedule", schedule) }
            .apply { if (wake.isNotEmpty()) put("wake", wake.take(WAKE_CHARS)) }
    }

    /**
     * Shared header for a whole snapshot and for the first package of a split one; done is written
     * only when present.
     */
    private fun head() = JSONObject()
        .put("at", at)
        .apply { if (host.isNotEmpty()) put("host", host) }
        .apply { done?.let { put("done", JSONObject()
            .put("at", it.at).put("action", it.action).put("name", it.name)
            .put("ok", it.ok).put("note", it.note)) } }

    /**
     * Single-package form with no parts or part key, which Joiner treats as part 1 of 1.
     */
    fun toJson(): String = head().put("tasks", JSONArray(tasks.map { it.json() })).toString()

    /** 撑不下时按任务粒度拆成几包——第一包带 parts，其余带 part，收端 Joiner 攒齐才出。 */
    fun parts(max: Int = PART_BYTES): List<String> {
        // Serialised once so the size measured below is exactly what gets packed.
        val each = tasks.map { it.json() }
        // Room left for tasks after the header; a placeholder "parts":999 is included so the real
        // count added later (up to three digits) does not push the first package past max.
        val room = max - head().put("tasks", JSONArray()).put("parts", 999)
            .toString().toByteArray(Charsets.UTF_8).size
        // Starts with one empty group, so a snapshot with no tasks still yields exactly one group.
        val groups = mutableListOf(mutableListOf<JSONObject>())
        var used = 0
        for (t in each) {
            // The extra byte covers the comma between array elements.
            val size = t.toString().toByteArray(Charsets.UTF_8).size + 1
            // A new group opens only if the current one already holds something, so a single task
            // larger than room still goes out alone instead of looping. Example: room 39900 and
            // tasks of 15000 bytes each give groups of 2, 2, … because the third one would bring
            // used to 45003.
            if (used + size > room && groups.last().isNotEmpty()) { groups.add(mutableListOf()); used = 0 }
            groups.last() += t; used += size
        }
        // Everything fit, so the plain toJson form is sent without part numbering.
        if (groups.size == 1) return listOf(toJson())
        return groups.mapIndexed { i, g ->
            if (i == 0) head().put("tasks", JSONArray(g)).put("parts", groups.size).toString()
            else JSONObject().put("at", at).apply { if (host.isNotEmpty()) put("host", host) }
                .put("part", i + 1).put("tasks", JSONArray(g)).toString()
        }
    }

    /** App→Windows 的停/恢复/删除请求，内容为「时刻 动作 名字[@主机]」。 */
    data class Ask(val at: Long, val action: String, val name: String, val host: String = "") {
        companion object {
            fun of(content: String) = parseAsk(content)?.let { (at, action, name) -> Ask(at, action, name, askHost(content)) }
        }
    }

    /** 分包拼接器：同一个 at 的各包攒齐再拼；来了更新的 at 就丢掉旧的。 */
    class Joiner {
        /**
         * at of the snapshot being collected; packages with an older at are ignored.
         */
        private var at = 0L
        private var first: WinTasks? = null
        /**
         * Total packages expected, learned only from the first package; until it arrives, later
         * parts just wait in rest.
         */
        private var count = 1
        private val rest = HashMap<Int, List<Task>>()

        /**
         * Synchronized because the fields are shared across calls and each call reads and writes
         * several of them. Returns a full snapshot only when part 1 and every part from 2 to count
         * are present, and null otherwise.
         */
        @Synchronized fun add(json: String): WinTasks? {
            // Unparseable input is dropped without touching the collection in progress.
            val got = parse(json) ?: return null
            val pj = JSONObject(json)
            if (got.at < at) return null
            // A newer snapshot discards everything gathered for the older one.
            if (got.at > at) { at = got.at; first = null; count = 1; rest.clear() }
            val part = pj.optInt("part", 1)
            // A package without a part key counts as part 1; without parts it counts as complete
            // on its own.
            if (part <= 1) { first = got; count = pj.optInt("parts", 1) }
            else rest[part] = got.tasks
            val head = first ?: return null
            // The return inside map leaves add itself (map is inline), so one missing part makes
            // the whole call return null. With count 1 the range is empty and the tail is empty.
            val tail = (2..count).map { rest[it] ?: return null }.flatten()
            return WinTasks(at, head.tasks + tail, head.done, head.host)
        }
    }

    companion object {
        const val D_TAG = "lucas-ai-win-tasks"
        const val ASK_D_TAG = "lucas-ai-win-tasks-ask"

        /**
         * Default upper bound in UTF-8 bytes for one package, used by parts.
         */
        const val PART_BYTES = 40_000
        const val WHAT_CHARS = 300
        const val WAKE_CHARS = 2000

        /** 主机名的形（字母数字下划线圆点横线、≤63）。 */
        private const val HOST = "[A-Za-z0-9_.\\-]{1,63}"
        /**
         * Used with matches, so the whole string must fit the host pattern, not just a piece of
         * it.
         */
        private val HOST_NAME = Regex(HOST)

        private val PART_TAG = Regex(Regex.escape(D_TAG) + "(?:-p\\d+)?(?:@$HOST)?")

        /** 白名单：动作只认这三样，名字按 SAFE_NAME 卡死。 */
        val ACTIONS = setOf("pause", "resume", "delete")

        const val FRESH_SECS = 120L
        const val STALE_SECS = 300L

        /** 名字只准字母数字空格下划线圆点横线，拼不进引号之类的东西。 */
        val SAFE_NAME = Regex("[\\p{L}\\p{N} _.\\-]{1,80}")

        private val MSG_FILE = Regex("-MsgFile\\s+(?:\"([^\"]+)\"|(\\S+))")
        private val MENTION_ARG = Regex("-Mention\\s+\"?([0-9a-fA-F]{64})")
        private val MENTION_LINE = Regex("^#mention:\\s*([0-9a-fA-F]{64})")
        private val TOPIC = Regex("【主题：(.+?)】")
        private val LEAD = Regex("^⏰\\s*(@\\S+\\s*)?")
        private val WEEKDAYS = listOf("日", "一", "二", "三", "四", "五", "六")
        private val ISO_MINUTES = Regex("^PT(?:(\\d+)H)?(?:(\\d+)M)?")

        /**
         * The one task name pauseEffectOf singles out with its own warning.
         */
        const val STOP_WATCH = "LucasAI_StopWatch"

        /** 旧名→新名的对照表。 */
        private val OLD_NAMES = OurTeam.TASK_OLD_NAMES
        /**
         * Alternation of escaped old names, so names containing regex symbols are matched
         * literally.
         */
        private val OLD_NAME = Regex(OLD_NAMES.joinToString("|") { Regex.escape(it.first) })

        /** 不是 ORI 组、且长得像主机名的，才把主机写进标签和请求里。 */
        private fun named(host: String) = Pcs.ofHost(host) != Pcs.Group.ORI && HOST_NAME.matches(host)

        /** 第 n 包的 d 标签，必要时带上 @host。 */
        fun partTag(n: Int, host: String = "") = (if (n <= 1) D_TAG else "$D_TAG-p$n").let { if (named(host)) "$it@$host" else it }

        /**
         * Null counts as not a part tag.
         */
        fun isPartTag(d: String?) = d != null && PART_TAG.matches(d)

        /** 从 d 标签反读主机字段——没有就空串。 */
        fun tagHost(d: String) = d.substringAfter('@', "")

        fun askContent(at: Long, action: String, name: String, host: String = "") =
            "$at $action $name" + (if (named(host)) "@$host" else "")

        /** 请求里名字后面 @ 的主机；没有或不像主机名就空串。 */
        fun askHost(content: String): String {
            // The third field is everything after the first two spaces, so a name may itself
            // contain spaces.
            val name = content.trim().split(' ', limit = 3).getOrNull(2) ?: return ""
            if ('@' !in name) return ""
            // Takes the text after the last @, and anything that is not host-shaped counts as no
            // host.
            return name.substringAfterLast('@').takeIf { HOST_NAME.matches(it) } ?: ""
        }

        /** 不带主机的请求只归 ORI 组那台，带主机的只归那一台。 */
        fun askIsFor(askHost: String, me: String) =
            if (askHost.isEmpty()) Pcs.ofHost(me) == Pcs.Group.ORI else askHost.equals(me, ignoreCase = true)

        /**
         * Returns null only when the JSON itself fails; missing fields fall back to 0 or "".
         */
        fun parse(json: String): WinTasks? = try {
            val o = JSONObject(json)
            val a = o.optJSONArray("tasks") ?: JSONArray()
            // Entries that are not objects, and tasks with a blank name, are skipped instead of
            // failing the whole snapshot.
            val tasks = (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { t ->
                    Task(
                        t.optString("name"), t.optString("state"), t.optLong("next"), t.optLong("last"),
                        t.optLong("result"), t.optString("what"), t.optString("agent"), t.optString("topic"),
                        t.optString("schedule"), t.optString("wake")
                    ).takeIf { it.name.isNotBlank() }
                }
            }
            val done = o.optJSONObject("done")?.let { d ->
                Done(d.optLong("at"), d.optString("action"), d.optString("name"), d.optBoolean("ok"), d.optString("note"))
            }
            WinTasks(o.optLong("at"), tasks, done, o.optString("host"))
        } catch (e: Exception) {
            null
        }

        fun parseAsk(content: String): Triple<Long, String, String>? {
            val parts = content.trim().split(' ', limit = 3)
            if (parts.size != 3) return null
            val at = parts[0].toLongOrNull() ?: return null
            val host = askHost(content)
            // Example: "123 pause Backup@PC-1" yields the name "Backup". An @ left over from a
            // host that did not qualify stays in the name, and SAFE_NAME then rejects it because @
            // is not allowed.
            val name = if (host.isEmpty()) parts[2] else parts[2].removeSuffix("@$host")
            return if (parts[1] in ACTIONS && SAFE_NAME.matches(name)) Triple(at, parts[1], name) else null
        }

        /** 列表里不显示的系统与常见软件任务。 */
        fun shown(name: String, author: String) =
            !author.startsWith("Microsoft") &&
                !name.startsWith("OneDrive ") &&
                !name.startsWith("BlueStacks") &&
                !name.startsWith("Microsoft") &&
                !name.startsWith("MicrosoftEdge") &&
                !name.startsWith("GoogleUpdate")

        /**
         * Always empty, so a task with no ID found in the file or the arguments gets agent "".
         */
        private val WAKE_DEFAULT: String get() = ""

        /**
         * 从任务参数的 -MsgFile 读出叫醒话，返回 (ID, 主题)。
         * ID 先看文件首行的 #mention:，再看参数里的 -Mention；主题取【主题：…】，没有就取第一行非空文字。
         * 读文件的闭包由调用方给；读不到文件就只剩参数里的 ID。
         */
        fun wakeJob(args: String, read: (String) -> String?): Pair<String, String>? {
            // Without -MsgFile there is no wake message, so the result is null; group 1 holds a
            // quoted path and group 2 an unquoted one.
            val m = MSG_FILE.find(args) ?: return null
            // A byte-order mark is removed before splitting. A file that cannot be read gives no
            // lines, so only the -Mention argument can still supply an ID.
            val lines = read(m.groupValues[1].ifEmpty { m.groupValues[2] })?.removePrefix("\uFEFF")?.lines() ?: emptyList()
            val agent = lines.firstOrNull()?.let { MENTION_LINE.find(it.trim())?.groupValues?.get(1) }
                ?: MENTION_ARG.find(args)?.groupValues?.get(1) ?: WAKE_DEFAULT
            val text = lines.filter { !it.startsWith("#mention:") }
            // A marked topic anywhere in the text comes first; otherwise the first non-blank line
            // is used, with a leading alarm-clock sign and an optional @handle removed.
            val topic = text.firstNotNullOfOrNull { TOPIC.find(it)?.groupValues?.get(1) }
                ?: text.firstOrNull { it.isNotBlank() }?.trim()?.let { LEAD.replace(it, "") } ?: ""
            // The ID is lowercased so matches do not depend on hex case, and the topic is cut to
            // 60 characters.
            return agent.lowercase(Locale.ROOT) to topic.take(60)
        }

        /** 叫醒话全文（去掉 #mention: 行）。 */
        fun wakeText(args: String, read: (String) -> String?): String? {
            val m = MSG_FILE.find(args) ?: return null
            return read(m.groupValues[1].ifEmpty { m.groupValues[2] })?.removePrefix("\uFEFF")?.lines()
                ?.filter { !it.startsWith("#mention:") }?.joinToString("\n")?.trim()
        }

        /** 任务名→标题的对照；以 _ 开头的键跳过。 */
        fun titles(json: String?): Map<String, String> = try {
            // Null input, input that is not JSON, and an empty object all yield an empty map;
            // values are trimmed, blank values are dropped, and the rest are cut to 60 characters.
            json?.removePrefix("\uFEFF")?.let { s ->
                val o = JSONObject(s)
                o.keys().asSequence()
                    .filter { !it.startsWith("_") }
                    .mapNotNull { k -> o.optString(k).trim().takeIf { it.isNotEmpty() }?.let { k to it.take(60) } }
                    .toMap()
            } ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }

        /** 把「类型|开始|天隔|星期位|重复间隔;…」的触发器串写成人话。 */
        fun scheduleText(trigs: String): String = trigs.split(';').filter { it.isNotBlank() }.map { t ->
            val p = t.split('|')
            val kind = p[0]
            val start = p.getOrElse(1) { "" }
            // Keeps HH:MM from a start like "…T08:30:00"; with no T it is "".
            val time = start.substringAfter('T', "").take(5)
            // Example: "PT1H30M" is 90 minutes, shown as "每 90 分钟", and "PT2H" is 120, shown as "每
            // 2 小时". A missing or non-matching value gives 0, meaning no repetition.
            val every = p.getOrElse(4) { "" }.let { iso ->
                ISO_MINUTES.find(iso)?.let { m ->
                    (m.groupValues[1].toIntOrNull() ?: 0) * 60 + (m.groupValues[2].toIntOrNull() ?: 0)
                } ?: 0
            }
            when {
                "Logon" in kind || "Boot" in kind -> "开机时"
                // A repetition takes precedence over the Daily, Weekly and Time wording, because
                // this branch is checked first.
                every > 0 -> if (every % 60 == 0) "每 ${every / 60} 小时" else "每 $every 分钟"
                "Daily" in kind -> (p.getOrElse(2) { "" }.toIntOrNull() ?: 1).let { if (it <= 1) "每天 $time" else "每 $it 天 $time" }
                "Weekly" in kind -> {
                    // Bit 0 is 日. Example: 10 (binary 1010) sets bits 1 and 3, giving "每周一、三
                    // 08:30".
                    val bits = p.getOrElse(3) { "" }.toIntOrNull() ?: 0
                    "每周" + WEEKDAYS.indices.filter { ((bits shr it) and 1) == 1 }.joinToString("、") { WEEKDAYS[it] } + " " + time
                }
                "Time" in kind && start.length >= 10 -> "${start.substring(5, 7).toInt()}/${start.substring(8, 10).toInt()} $time"
                else -> "定期 $time"
            }.trim()
        }.distinct().joinToString(" · ")

        /**
         * Specific task names are checked before the generic what text, so those tasks always get
         * their own explanation.
         */
        fun pauseEffectOf(name: String, what: String = ""): String = when {
            name == STOP_WATCH ->
                "手机和电脑 App 都关着时，删掉的消息不会叫停助理（停用不会结束现在在跑的那一份，它结束后就不再起来）"
            name.startsWith("QuotaResume") || name.startsWith("Resume80") ->
                "额度重置后不会自动叫回停手的助理"
            what.isNotBlank() -> "这件系统工作会停掉，直到按恢复：$what"
            else -> "这件系统工作（健康检查、额度、服务器或同步）会停掉，直到按恢复"
        }

        /** 先按名字前缀找归属组，再按名字里的片段找，都没有就是「其他」。 */
        fun ownerOf(name: String): String =
            OurTeam.TASK_OWNERS.firstOrNull { (prefix) -> name.startsWith(prefix) }?.second
                ?: OurTeam.TASK_SUFFIX_OWNERS.firstOrNull { (part) -> part in name }?.second ?: "其他"

        /**
         * Empty when the group from ownerOf has no key in the table, which includes the fallback
         * group "其他".
         */
        fun ownerKeyOf(name: String): String = OurTeam.TASK_OWNER_KEYS[ownerOf(name)] ?: ""

        /** 把名字里的旧名换成新名。 */
        fun newNames(name: String): String =
            if (OLD_NAMES.isEmpty()) name
            else OLD_NAME.replace(name) { m -> OLD_NAMES.first { it.first == m.value }.second }
    }
}
