package com.syvilix.buzzassistant

import org.json.JSONArray
import org.json.JSONObject

/**
 * A PC's memory report: totals, the biggest processes and agents, the last clean and close
 * results, leftovers, and a short usage history.
 */
data class PcMemory(
    /** Epoch seconds of this report. */
    val at: Long,
    val totalMb: Long,
    val availMb: Long,
    val standbyMb: Long = 0,
    val freeMb: Long = 0,
    val modifiedMb: Long = 0,
    val top: List<Pair<String, Long>> = emptyList(),
    val clean: Clean? = null,
    /** Memory per agent, as name/MB pairs. */
    val agents: List<Pair<String, Long>> = emptyList(),
    val leftovers: Leftovers? = null,
    val closed: Closed? = null,
    /** Recent %used samples, one per [HISTORY_STEP_SECS], oldest first; -1 = no sample for that slot. */
    val history: List<Int> = emptyList(),
    /** Epoch seconds of the last sample in [history]. */
    val historyAt: Long = 0,
    /** Whether the PC cleans by itself when nobody is working. */
    val autoClean: Boolean = false,
    /** Whether clearing the standby cache has been set up. */
    val standbyReady: Boolean = false,
    val autoClose: Boolean = false,
    /** Which machine sent this report. */
    val host: String = "",
) {
    data class Clean(
        val at: Long,
        val freedMb: Long,
        val trimmed: Int,
        val standbyCleared: Boolean,
        val note: String = "",
        /** Agents left alone because they were still working. */
        val keptAgents: Int = 0,
        /** Every agent was working, so none was touched. */
        val keptAll: Boolean = false,
        /** Cleaned by the PC itself, not on request. */
        val auto: Boolean = false,
    )
    /** Leftover processes: how many, how much memory, and how many per agent. */
    data class Leftovers(val at: Long, val count: Int, val mb: Long, val byAgent: Map<String, Int> = emptyMap())
    data class Closed(
        val at: Long,
        val count: Int,
        val freedMb: Long,
        /** Closed by the PC itself, not on request. */
        val auto: Boolean = false,
    )

    /**
     * If available memory is larger than total, used is 0 instead of negative.
     */
    val usedMb get() = (totalMb - availMb).coerceAtLeast(0)
    val usedPct get() = pct(usedMb, totalMb)

    fun toJson(): String {
        val o = org.json.JSONObject()
            .put("v", 1).put("at", at)
            .put("total", totalMb).put("avail", availMb).put("standby", standbyMb)
            .put("free", freeMb).put("modified", modifiedMb)
            .put("top", pairs(top)).put("agents", pairs(agents))
            .put("history", org.json.JSONArray(history)).put("historyAt", historyAt)
            .put("auto", autoClean).put("standbyReady", standbyReady).put("autoClose", autoClose)
        /**
         * An empty host is left out, and parse reads a missing host as "".
         */
        if (host.isNotEmpty()) o.put("host", host)
        clean?.let { c ->
            o.put("clean", org.json.JSONObject()
                .put("at", c.at).put("freed", c.freedMb).put("trimmed", c.trimmed)
                .put("standby", c.standbyCleared).put("note", c.note)
                .put("kept", c.keptAgents).put("keptAll", c.keptAll).put("auto", c.auto))
        }
        leftovers?.let { l ->
            o.put("leftovers", org.json.JSONObject()
                .put("at", l.at).put("count", l.count).put("mb", l.mb)
                .put("byAgent", org.json.JSONObject(l.byAgent)))
        }
        closed?.let { c ->
            o.put("closed", org.json.JSONObject()
                .put("at", c.at).put("count", c.count).put("freed", c.freedMb).put("auto", c.auto))
        }
        return o.toString()
    }

    companion object {
        const val D_TAG = "lucas-ai-pc-memory"
        const val CLEAN_D_TAG = "lucas-ai-pc-memory-clean"
        const val CLOSE_D_TAG = "lucas-ai-pc-memory-close"
        const val AUTO_D_TAG = "lucas-ai-pc-memory-auto"
        const val AUTO_CLOSE_D_TAG = "lucas-ai-pc-memory-auto-close"
        /** Tags of requests to the PC (see [isAskTag]). */
        val ASK_TAGS = listOf(CLEAN_D_TAG, CLOSE_D_TAG, AUTO_D_TAG, AUTO_CLOSE_D_TAG)

        const val AUTO_CLOSE_EVERY_SECS = 10_800L
        /** How old a clean request may be and still be acted on. */
        const val CLEAN_FRESH_SECS = 120L
        /** A report older than this counts as stopped. */
        const val STALE_SECS = 60L
        /** One sample per five minutes; at most [HISTORY_POINTS] are kept. */
        const val HISTORY_STEP_SECS = 300L
        const val HISTORY_POINTS = 288
        const val ALERT_PCT = 90
        /** Minimum time between alerts. */
        const val ALERT_EVERY_SECS = 3_600L
        /** Minimum time between automatic cleans. */
        const val AUTO_EVERY_SECS = 1_800L
        const val LEFTOVER_AGE_SECS = 7200L

        /** Allowed hostname characters. */
        private val HOST_NAME = Regex("[A-Za-z0-9_.\\-]{1,63}")
        const val KAGE_HOST = "KAGE-AGENTIC"

        /**
         * Rounds to the nearest whole percent by adding half of whole before dividing, e.g. 7 of 8
         * GB gives 88. A zero or negative total gives 0 rather than dividing by zero.
         */
        private fun pct(part: Long, whole: Long) = if (whole <= 0) 0 else ((part * 100 + whole / 2) / whole).toInt()

        private fun pairs(list: List<Pair<String, Long>>) = org.json.JSONArray().also {
            list.forEach { (n, v) -> it.put(org.json.JSONArray().put(n).put(v)) }
        }

        private fun pairsOf(a: JSONArray?): List<Pair<String, Long>> =
            a?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONArray(i)?.let { p -> p.optString(0) to p.optLong(1) } }
            } ?: emptyList()

        /** Reads a report written by [toJson]; null for another version or bad JSON. */
        fun parse(json: String): PcMemory? = try {
            // A missing "at", "total" or "avail" throws, and the catch below turns that into null.
            val o = JSONObject(json)
            // A missing "v" reads as 0, so reports without a version are rejected along with other
            // versions.
            if (o.optInt("v") != 1) null
            else PcMemory(
                at = o.getLong("at"),
                totalMb = o.getLong("total"),
                availMb = o.getLong("avail"),
                standbyMb = o.optLong("standby"),
                freeMb = o.optLong("free"),
                modifiedMb = o.optLong("modified"),
                top = pairsOf(o.optJSONArray("top")),
                clean = o.optJSONObject("clean")?.let { c ->
                    Clean(c.optLong("at"), c.optLong("freed"), c.optInt("trimmed"), c.optBoolean("standby"),
                        c.optString("note"), c.optInt("kept"), c.optBoolean("keptAll"), c.optBoolean("auto"))
                },
                agents = pairsOf(o.optJSONArray("agents")),
                leftovers = o.optJSONObject("leftovers")?.let { l ->
                    val byAgent = l.optJSONObject("byAgent")
                    // byAgent values that are not numbers read as 0.
                    Leftovers(l.optLong("at"), l.optInt("count"), l.optLong("mb"),
                        byAgent?.keys()?.asSequence()?.associateWith { byAgent.optInt(it) } ?: emptyMap())
                },
                closed = o.optJSONObject("closed")?.let { c ->
                    Closed(c.optLong("at"), c.optInt("count"), c.optLong("freed"), c.optBoolean("auto"))
                },
                history = o.optJSONArray("history")?.let { a -> (0 until a.length()).map { a.optInt(it, -1) } }
                    ?: emptyList(),
                historyAt = o.optLong("historyAt"),
                autoClean = o.optBoolean("auto"),
                standbyReady = o.optBoolean("standbyReady"),
                autoClose = o.optBoolean("autoClose"),
                host = o.optString("host").trim(),
            )
        } catch (e: Exception) {
            null
        }

        /** A host that is a valid name and not Ori. */
        private fun named(host: String) = Pcs.ofHost(host) != Pcs.Group.ORI && HOST_NAME.matches(host)

        /**
         * Returns "" for Ori or an invalid name, otherwise the trimmed host uppercased.
         */
        fun hostKey(host: String): String = host.trim().let { if (named(it)) it.uppercase() else "" }

        /** Each machine's tag; Ori's stays [D_TAG]. */
        fun tagOf(host: String): String = host.trim().let { if (named(it)) "$D_TAG@$it" else D_TAG }

        /** Whether [d] is a memory report tag, bare or with a host. */
        fun isReadingTag(d: String?): Boolean = d == D_TAG || (d != null && d.startsWith("$D_TAG@") && HOST_NAME.matches(d.substringAfter('@')))

        /** Stores [m] under its host key unless the stored report is newer (or as new, unless [orSame]). */
        fun keep(all: Map<String, PcMemory>, m: PcMemory, orSame: Boolean = false): Map<String, PcMemory> {
            // Ori, and any host that fails the name check, share the key "". Named hosts are
            // uppercased, so hosts that differ only in case share one entry.
            val key = hostKey(m.host)
            val old = all[key]?.at ?: 0
            // The report replaces the stored one only if it is newer. With orSame it also replaces
            // a report with the same time. A missing entry counts as time 0, so any report with a
            // positive time is stored.
            return if (old >= m.at && (!orSame || old != m.at)) all else all + (key to m)
        }

        /** Ori first, then named machines alphabetically. */
        fun ordered(all: Map<String, PcMemory>): List<PcMemory> =
            all.entries.sortedWith(compareBy({ it.key.isNotEmpty() }, { it.key })).map { it.value }

        fun labelOf(key: String, host: String = key): String {
            // When PC_GROUPS is set, the host name itself is shown, and a blank host falls back to
            // Ori's pc name.
            if (OurTeam.PC_GROUPS.isNotEmpty())
                return host.ifBlank { Pcs.Group.ORI.pc }
            return when {
                key.isEmpty() -> zhEn("Ori 主机", "Ori host")
                key == KAGE_HOST -> zhEn("KAGE 主机", "KAGE host")
                host.isBlank() -> key
                else -> host
            }
        }

        /** Rows to show: with [both], Ori and KAGE always, then the other known machines; otherwise
         *  the machines that have reported. */
        fun lines(all: Map<String, PcMemory>, both: Boolean): List<Triple<String, String?, PcMemory?>> {
            if (both) {
                val keys = listOf("", KAGE_HOST) +
                    all.keys.filter { it.isNotEmpty() && it != KAGE_HOST }.sorted()
                // The host stored in a report is preferred for the label. A blank or missing host
                // falls back to the key. Rows without a report carry null.
                return keys.map { key -> Triple(key, labelOf(key, all[key]?.host?.ifBlank { key } ?: key), all[key]) }
            }
            // Ori comes first, because its empty key sorts ahead of the named keys.
            val shown = ordered(all)
            // With no reports, one unlabelled empty row is still returned, so line() can show
            // "nothing yet".
            if (shown.isEmpty()) return listOf(Triple("", null, null))
            return shown.map { m ->
                // Labels only once there is more than one machine.
                Triple(hostKey(m.host), if (shown.size > 1) label(m) else null, m)
            }
        }

        /**
         * The label is taken from the key and the raw host of the report.
         */
        fun label(m: PcMemory): String = labelOf(hostKey(m.host), m.host)

        /** The clean request's argument naming [host]; "" for Ori. */
        fun cleanArg(host: String): String = hostKey(host).let { if (it.isEmpty()) "" else "@$it" }

        /** Whether a clean request with argument [arg] is meant for the machine [me]. */
        fun cleanIsFor(arg: String, me: String): Boolean {
            val a = arg.trim()
            // A leading "@" must be followed by a valid host name. Anything else, including a bare
            // or empty argument, is read as Ori, so it matches only a machine whose own key is
            // also "".
            val host = if (a.startsWith("@")) a.substring(1).takeIf { HOST_NAME.matches(it) } ?: "" else ""
            return hostKey(host) == hostKey(me)
        }

        fun autoTagOf(host: String): String = hostKey(host).let { if (it.isEmpty()) AUTO_D_TAG else "$AUTO_D_TAG@$it" }

        fun isAskTag(d: String?): Boolean =
            d in ASK_TAGS || (d != null && d.startsWith("$AUTO_D_TAG@") &&
                d.substringAfter('@').let { HOST_NAME.matches(it) && hostKey(it).isNotEmpty() })

        /** Splits a request into its time and the rest; null without a leading number. */
        fun ask(content: String): Pair<Long, String>? {
            val t = content.trim()
            // The time must be the first space-separated word. With no space, the rest is "".
            val at = t.substringBefore(' ').toLongOrNull() ?: return null
            return at to t.substringAfter(' ', "")
        }

        /** A request is done once, and only while fresh. */
        fun shouldClean(askedAt: Long, lastDone: Long, now: Long): Boolean =
            askedAt > lastDone && now - askedAt <= CLEAN_FRESH_SECS

        /** Append one memory sample, at most once per [HISTORY_STEP_SECS]. Missed slots are filled
         *  with -1; the first sample adds no gap. */
        fun addHistory(history: List<Int>, lastAt: Long, now: Long, pct: Int): Pair<List<Int>, Long> {
            // lastAt 0 means no sample yet, so the first call always appends. A later call within
            // one step returns the history and its time unchanged.
            if (lastAt != 0L && now - lastAt < HISTORY_STEP_SECS) return history to lastAt
            // Each full step after the previous sample counts once, and the new sample takes the
            // last of those slots. With lastAt 1000 and now 1900 that is 900 / 300 - 1 = 2 slots
            // of -1 before the sample. The cap at HISTORY_POINTS keeps a long gap from building a
            // huge list that takeLast would trim anyway.
            val missedSlots = if (lastAt == 0L) 0
                else ((now - lastAt) / HISTORY_STEP_SECS - 1).toInt().coerceIn(0, HISTORY_POINTS)
            return (history + List(missedSlots) { -1 } + pct).takeLast(HISTORY_POINTS) to now
        }

        fun alertText(m: PcMemory): Pair<String, String> = Pair(
            zhEn("💻 电脑内存 ${m.usedPct}%", "💻 PC memory ${m.usedPct}%"),
            zhEn("只剩 ${size(m.availMb)} 可用", "Only ${size(m.availMb)} free") + if (m.autoClean)
                zhEn(" · 没人在工作时会自动清理", " · cleans itself when nobody is working")
            else zhEn(" · 在侧边栏按内存那一行清理", " · click the memory line in the sidebar to clean"))

        fun standbyText(ok: Boolean): Pair<String, String> = Pair(
            zhEn("💻 清待机缓存", "💻 Standby cache"),
            if (ok) zhEn("开好了：之后按清理，也会清掉待机缓存", "Done: cleaning now also clears the standby cache")
            else zhEn("没有开成（Windows 的提示被取消了？）", "Not set up (was the Windows prompt cancelled?)"))

        /** Alert only for a fresh report at or above [ALERT_PCT], at most once per [ALERT_EVERY_SECS]. */
        fun shouldAlert(m: PcMemory, lastAlert: Long, now: Long): Boolean =
            now - m.at <= STALE_SECS && m.usedPct >= ALERT_PCT && now - lastAlert >= ALERT_EVERY_SECS

        /** Needs at least three high readings, nothing busy, and [AUTO_EVERY_SECS] since the last run. */
        fun shouldAutoClean(on: Boolean, highReadings: Int, busy: Int, lastAuto: Long, now: Long): Boolean =
            on && highReadings >= 3 && busy == 0 && now - lastAuto >= AUTO_EVERY_SECS

        /**
         * Switches to GB at 1024 MB, e.g. 1536 MB shows as "1.5 GB".
         */
        fun size(mb: Long): String = if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"

        fun line(m: PcMemory?, now: Long, label: String? = null): String = when {
            m == null && label != null -> zhEn("💻 ${label} 内存：还没收到", "💻 ${label} memory: nothing yet")
            m == null -> zhEn("💻 电脑内存：还没收到（电脑上的 Lucas AI 要开着）", "💻 PC memory: nothing yet (Lucas AI must be open on the PC)")
            // A report older than STALE_SECS shows how long ago it stopped instead of its figures.
            now - m.at > STALE_SECS ->
                zhEn("💻 ${label ?: "电脑内存"}：${WorkBoard.elapsed(m.at, now)}前停了（电脑版关了或睡眠）", "💻 ${label ?: "PC memory"}: stopped ${WorkBoard.elapsed(m.at, now)} ago (the PC app is closed or asleep)")
            label != null -> zhEn("💻 ${label} 内存 ${m.usedPct}% · 可用 ${size(m.availMb)}", "💻 ${label} memory ${m.usedPct}% · ${size(m.availMb)} free")
            else -> zhEn("💻 内存 ${m.usedPct}% · ${size(m.usedMb)} / ${size(m.totalMb)}", "💻 Memory ${m.usedPct}% · ${size(m.usedMb)} / ${size(m.totalMb)}")
        }

        fun cleanText(c: Clean): String = buildString {
            if (c.auto) append("自动清理：")
            append(if (c.freedMb > 0) "清出 ${size(c.freedMb)}" else "没有清出多少")
            if (c.trimmed > 0) append(" · 整理了 ${c.trimmed} 个程序")
            append(if (c.standbyCleared) " · 也清了待机缓存" else "")
            if (c.keptAll) append(" · 有助理在工作，所有助理都没动")
            else if (c.keptAgents > 0) append(" · 正在工作的 ${c.keptAgents} 位助理没动")
            if (c.note.isNotBlank()) append(" · ${c.note}")
        }

        /** Highest and lowest known percentages with their times; "" when none is known. */
        fun historyText(history: List<Int>, at: Long, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): String {
            // Gap markers (-1) are filtered out but their indexes are kept, so clock() still maps
            // each sample to its real slot.
            val known = history.withIndex().filter { it.value >= 0 }
            if (known.isEmpty()) return ""
            // Ties go to the earliest index, so the first of several equal highs or lows is shown.
            val hi = known.maxBy { it.value }
            val lo = known.minBy { it.value }
            fun clock(i: Int): String {
                // A sample's time is counted back from `at` by whole steps from the end, because
                // the newest sample sits at `at`. With 288 points, index 0 is 287 * 300 s before
                // `at`.
                val t = java.time.Instant.ofEpochSecond(at - (history.size - 1 - i) * HISTORY_STEP_SECS)
                    .atZone(zone)
                return "%02d:%02d".format(t.hour, t.minute)
            }
            return "最高 ${hi.value}%（${clock(hi.index)}）· 最低 ${lo.value}%（${clock(lo.index)}）"
        }
    }
}
