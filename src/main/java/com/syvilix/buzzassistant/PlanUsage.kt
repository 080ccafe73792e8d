/*
 * Turns the usage JSON that the PC publishes to a relay into an immutable PlanUsage, and derives
 * display text from it. content() returns plaintext JSON, either as sent or after decrypting.
 * staleReason() spots a stale marker, and parse() builds the object with its nested credit,
 * background and window records. Callers then read derived views such as daily(), backgroundNow()
 * and apiHeadline(), which rely on the companion's money and Kuala Lumpur time formatters. Bad
 * input gives null or 0 rather than an exception, and a timestamp of 0 is treated as unknown
 * throughout.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import org.json.JSONObject
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Claude 额度 —— PC 发到 relay 的额度数据事件（按 d tag 识别），这里解析并提供显示用的辅助。
 */
data class PlanUsage(
    val plan: String,
    val fiveHour: Window?,
    val week: Window?,
    val weekOpus: Window?,
    val updatedAt: Long,
    /** API 余额；没有该字段时为 null。 */
    val apiCredit: ApiCredit? = null,
    /** 云端额度包。 */
    val cloudCredit: CloudCredit? = null,
    /** 后台在跑的活。 */
    val background: List<Background> = emptyList(),
    /** 授权用户 pubkey(hex,lowercase)集合。
    null = blob 无此字段。 */
    val users: Set<String>? = null,
    /** 5 小时窗本该有、但缺失。noFiveHour() = 无窗口可显示。 */
    val fiveHourAbsent: Boolean = false
) {
    /** 是否当「无 5 小时窗口」处理：标记缺失或 fiveHour 为 null。 */
    fun noFiveHour(): Boolean = fiveHourAbsent || fiveHour == null

    /** 此刻在跑的活，agent→措辞。
     *  同一 agent 多份活只取一条措辞（优先不是「后台指令」的那条）。 */
    fun backgroundNow(nowSec: Long): Map<String, String> =
        background.filter { it.live(nowSec) }
            .groupBy { it.agent }
            .mapValues { (_, v) -> (v.firstOrNull { it.what != "后台指令" } ?: v.first()).shown }

    /** 真干完后还在跑的活（runwait=true）。 */
    fun runningJobs(nowSec: Long): List<Background> =
        background.filter { it.runwait && it.live(nowSec) }
            .sortedBy { it.since }

    /** 此刻挂在 agent 名下的一条细节（仅「正在处理」且有 step 的）。 */
    fun stepNow(nowSec: Long): Map<String, String> =
        background.filter { it.live(nowSec) && it.what == Background.TURN && it.step.isNotBlank() }
            .associate { it.agent to it.step }

    /** API 余额一行；没有余额时显示「—」。 */
    fun apiHeadline(): String = "API 余额 ${apiCredit?.balanceText() ?: "—"}"

    /** 按周窗口算的今日预算；没有周窗口时为 null。 */
    fun daily(now: Long = System.currentTimeMillis() / 1000): DailyBudget? = week?.let { DailyBudget.of(it, now) }

    // stale：上报超过 15 分钟没更新。
    fun stale(now: Long = System.currentTimeMillis() / 1000): Boolean = now - updatedAt > 900L

    /**
     * line() reads only remaining and expiresAt; limit and used are just carried over from the
     * parsed cloud_credit object.
     */
    @Suppress("unused")
    data class CloudCredit(
        val limit: Double?, val used: Double?, val remaining: Double?, val expiresAt: Long
    ) {
        /**
         * An expiresAt of 0 (missing or unparsable) drops the expiry suffix. For example,
         * remaining 12.5 renders as "云端 $12.50" with no date.
         */
        fun line(): String = "云端 ${money(remaining)}" +
            (if (expiresAt > 0) "（${klDay(expiresAt)} 到期）" else "")
    }

    /**
     * parse() fills this constructor by position, so reordering or inserting fields here would
     * silently shift values in that call.
     */
    data class ApiCredit(
        val monthly: Double?,          // 每月补多少
        val lastCredit: Double?,      // 上次补的多少
        val nextCreditAt: Long,       // 下次补的时间（unix 秒）
        val periodStart: Long,        // 这期开始（unix 秒）
        val credit: Double?,           // 这期补额
        val spent: Double?,            // 已花
        val balance: Double?,          // 余额
        val cutAt: Double?,

        val estimated: Boolean,        // 余额是估算值
        val spentUpdatedAt: Long,       // spent 的更新时间
        val balanceSource: String = "", // 余额来源
        val balanceStatus: String = "",  // ok / busy / not_found / login_needed / ""(没试过)
        val balanceReadAt: Long = 0L,    // 余额读取时间
        val expiresAt: Long = 0L   // 到期时间（unix 秒；0=未知）
    ) {
        /** 余额文字；估算时加注。 */
        fun balanceText(): String {
            // The estimate note is added only when a balance exists, so a null balance shows just
            // the dash from money().
            return money(balance) + if (estimated && balance != null) zhEn("（估算）"," (estimated)") else ""
        }

        /** 一行说透：已用/补额，附到期、下次补额和读取问题。 */
        fun detail(): String {
            // Parts are joined in a fixed order: used/credit, then expiry, then renewal, then the
            // problem label. Each optional part starts with its own " · " separator.
            val used = zhEn("已用 ","Used ")
            val spentStr = money(spent); val limitStr = money(credit)
            val exp = if (expiresAt > 0) zhEn(" · ${klDay(expiresAt)} 到期"," · expires ${klDay(expiresAt)}") else ""
            // The renewal part needs both a known next-credit time and a monthly amount; if either
            // is missing, it is omitted.
            val renewal = if (nextCreditAt > 0 && monthly != null)
                zhEn(" · 下次 ${klDay(nextCreditAt)} 补 ${money(monthly)}（claude.ai 显示）"," · next ${money(monthly)} on ${klDay(nextCreditAt)} (as claude.ai shows)") else ""
            val problemLabel = problem()
            val problemPart = if (problemLabel != null) (" · $problemLabel") else ""
            // For example, spent 3.4 and credit 10 with no expiry, no renewal and status "ok" give
            // the used label followed by "$3.40 / $10".
            return "$used$spentStr / $limitStr$exp$renewal$problemPart"
        }

        /** 余额读取不健康时给大白话；正常或没试过时为 null。 */
        fun problem(): String? = when (balanceStatus) {
            "login_needed" -> zhEn("API 后台要重新登入","The API console needs signing in again")
            "not_found"   -> zhEn("后台页面读不到余额","The console page shows no balance")
            "busy"        -> zhEn("正在读取","Reading")
            "ok", ""      -> null
            else           -> zhEn("读取失败，显示上次的数","Couldn't read it; showing the last figure")
        }

        /** 已花/补额；算不出时 null。 */
        fun spentFraction(): Float? {
            // Both spent and credit must be present; otherwise the fraction is unknown.
            val s = spent ?: return null; val l = credit ?: return null
            // A zero or negative credit gives null instead of dividing. Overspending is clamped,
            // so 12 of 10 yields 1.0, not 1.2.
            return if (l > 0) (s / l).toFloat().coerceIn(0f, 1f) else null
        }
    }

    /** 一条后台在跑的活。 */
    data class Background(
        val agent: String, val what: String, val since: Long, val seen: Long,
        val step: String = "",          // 结构化细节；空=未给
        val runwait: Boolean = false,   // 真干完后还在跑
        val progress: String = "",
        val eta: Long = 0L              // unix 秒; 0=未知
    ) {
        /**
         * Thresholds are in seconds, matching seen and the nowSec passed to live().
         */
        companion object {
            /**
             * STALE is 30 minutes and is live()'s default. OFFICE_STALE is a 15-minute value in
             * the same unit.
             */
            const val STALE = 1800L
            const val OFFICE_STALE = 900L
            /** 没给细节的缺省措辞；`shown` 和 label() 拿它判断是否带细节。 */
            const val TURN = "正在处理"
            /** 挂 agent 名下的措辞：「正在处理」原样；否则统一加「后台在跑」前缀。 */
            fun label(what: String, sep: String = "："): String =
                if (what == TURN || what.startsWith("$TURN：")) what else "后台在跑$sep$what"
        }
        /**
         * Only the bare TURN wording with a non-blank step gains the detail: what "正在处理" with step
         * "build" shows "正在处理：build". Any other what is shown unchanged and its step is ignored.
         */
        val shown: String get() = if (what == TURN && step.isNotBlank()) "$TURN：$step" else what
        /**
         * The comparison is strict, so an entry last seen exactly STALE seconds ago is already not
         * live. A seen time in the future always counts as live.
         */
        fun live(nowSec: Long, stale: Long = STALE) = nowSec - seen < stale
    }

    /**
     * pct is the integer percent as sent. resetsAt is in unix seconds and is 0 when resets_at was
     * missing or unparsable, which untilLabel, resetClock and DailyBudget.of treat as unknown.
     */
    data class Window(val pct: Int, val resetsAt: Long)

    companion object {
        val D_TAG: String get() = "kage-pc-usage"
        val KAGE_D_TAG: String get() = "kage-pc-usage-kage"
        /**
         * REFRESH_D_TAG belongs to neither FROM_THE_PC nor USAGE_D_TAGS, so events with it are not
         * matched by those sets.
         */
        val REFRESH_D_TAG: String get() = "kage-pc-usage-refresh"
        // 上报器的状态心跳。
        val STATUS_D_TAG: String get() = "kage-pc-usage-status"
        // PC 发来的数据事件的 d tag。
        val FROM_THE_PC: Set<String> = setOf(
            D_TAG, KAGE_D_TAG, STATUS_D_TAG, TurnNotes.D_TAG,
        )
        /**
         * Unlike FROM_THE_PC, this excludes the progress feed (TurnNotes.D_TAG).
         */
        val USAGE_D_TAGS: Set<String> get() = setOf(D_TAG, KAGE_D_TAG, STATUS_D_TAG)

        /** 明文体直接返回，否则用 decrypt 解密。
        结果不是 JSON 对象则 null。 */
        fun content(raw: String, decrypt: (String) -> String): String? {
            // Plaintext is recognised only by a leading "{" after whitespace; any other body goes
            // to decrypt.
            if (raw.trimStart().startsWith("{")) return raw
            // A decrypt exception, or a result not starting with "{", gives null. Only the first
            // non-blank character is checked, so the JSON is not validated here.
            return try { decrypt(raw).takeIf { it.trimStart().startsWith("{") } }
                      catch (_: Exception) { null }
        }

        /** {stale:true,reason} means the PC could not read the usage: returns the reason
(or a default text); otherwise null. */
        fun staleReason(json: String): String? = try {
            // Invalid JSON throws and lands in the catch, giving null, the same as a payload that
            // is not stale.
            val obj = JSONObject(json)
            // A blank or missing reason falls back to the built-in default text.
            if (obj.optBoolean("stale")) obj.optString("reason").ifBlank {
                zhEn("电脑读额度失败","The PC could not read the usage")
            } else null
        } catch (_: Exception) { null }

        /** office 房间：已知集合加上 roles 里的 owner/admin；否则空集。 */
        fun signers(known: Set<String>, roles: Map<String, String>, office: Boolean): Set<String> {
            // Outside an office room the result is empty even when known is not.
            if (!office) return emptySet()
            // Only roles that exactly equal "owner" or "admin" (case-sensitive) are added to the
            // known set.
            return known + roles.filterValues { it == "owner" || it == "admin" }.keys
        }
        /** 多源后台活列表按 (agent, what, since) 合并，每组取 seen 最新的一条。 */
        fun mergedBackground(lists: Collection<List<Background>>): List<Background> =
            lists.flatten()
                .groupBy { Triple(it.agent, it.what, it.since) }
                .values.map { v -> v.maxBy { it.seen } }

        /** payload 是否带 background 字段。 */
        fun hasBackground(json: String): Boolean = try {
            // Only presence is checked, so an empty background array still returns true. Malformed
            // JSON returns false.
            JSONObject(json).has("background")
        } catch (_: Exception) { false }

        /** 发件人在助理集合内且签名验证通过。 */
        fun fromThePc(ev: Event, assistants: Set<String> = Config.KNOWN_NAMES.keys): Boolean =
            ev.pubkey in assistants && Event.verified(ev)

        /**
         * Missing fields take the org.json opt defaults: an empty string, 0 or false. A missing
         * updated_at therefore leaves updatedAt at 0, which makes stale() true at any realistic
         * time.
         */
        fun parse(json: String): PlanUsage? = try {
            val o = JSONObject(json)
            // With no background array, the list is empty rather than null.
            val arr = o.optJSONArray("background")
            PlanUsage(
                plan = o.optString("plan"),
                fiveHour = parseWindow(o, "five_hour"),
                week = parseWindow(o, "seven_day"),
                weekOpus = parseWindow(o, "seven_day_opus"),
                updatedAt = o.optLong("updated_at"),
                apiCredit = o.optJSONObject("api_credit")?.let { a ->
                    ApiCredit(num(a, "monthly"), num(a, "last_credit"),
                        iso(a, "next_credit_at"), iso(a, "period_start"),
                        num(a, "credit"), num(a, "spent"),
                        num(a, "balance"), num(a, "cut_at"),
                        a.optBoolean("estimated"), a.optLong("spent_updated_at"),
                        a.optString("balance_source"), a.optString("balance_status"),
                        a.optLong("balance_read_at"), iso(a, "expires_at"))
                },
                cloudCredit = o.optJSONObject("cloud_credit")?.let { c ->
                    CloudCredit(num(c, "limit"), num(c, "used"), num(c, "remaining"),
                        iso(c, "expires_at"))
                },
                background = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                    val b = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries that are not objects, or whose agent is blank, are skipped. The
                    // agent itself is stored untrimmed.
                    b.optString("agent").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    // step and progress are trimmed, so a whitespace-only step becomes empty,
                    // which shown and stepNow treat as no detail.
                    Background(b.optString("agent"), b.optString("what"),
                        b.optLong("since"), b.optLong("seen"), b.optString("step").trim(),
                        b.optBoolean("runwait"), b.optString("progress").trim(),
                        b.optLong("eta"))
                },
                users = o.optJSONArray("users")?.let { ua ->
                    (0 until ua.length()).map { ua.optString(it).trim().lowercase() }
                        .filter { it.isNotEmpty() }.toSet()
                },
                fiveHourAbsent = o.optBoolean("five_hour_absent"),
            )
        } catch (_: Exception) {
            // Malformed JSON text yields null as a whole rather than a partially filled object.
            null
        }

        /**
         * isNull is true for both a missing key and an explicit JSON null, giving null. A
         * non-numeric value makes optDouble return NaN, which is filtered to null, as are
         * infinities.
         */
        private fun num(o: JSONObject, key: String): Double? =
            if (o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() && !it.isInfinite() }

        /** ISO 8601 时间字段 → unix 秒；缺/坏为 0。Instant.parse 处理 Z。 */
        private fun iso(o: JSONObject, key: String): Long = try {
            // A missing or null key returns 0 without attempting a parse. OffsetDateTime accepts
            // explicit offsets and "Z".
            if (o.isNull(key)) 0L else java.time.OffsetDateTime.parse(o.optString(key))
                .toEpochSecond()
        } catch (_: Throwable) {  // 带偏移解析失败再试 Instant.parse，都不行当 0
            // The fallback is Instant.parse; if that also fails, the result is 0, which downstream
            // formatters treat as unknown.
            try { java.time.Instant.parse(o.optString(key)).epochSecond } catch (_: Throwable) { 0L }
        }

        /** 美元两位小数，去掉 .00；null 为「—」。 */
        fun money(v: Double?): String =
            v?.let { "$" + "%.2f".format(java.util.Locale.US, it).removeSuffix(".00") } ?: "—"

        /** Unix 秒 → KL 日期（月/日）。 */
        val KL: ZoneId = java.time.ZoneId.of("Asia/Kuala_Lumpur")
        /**
         * Month and day are not zero-padded. Callers in this file guard against an unknown time of
         * 0 before calling.
         */
        fun klDay(unix: Long): String {
            val z = java.time.Instant.ofEpochSecond(unix).atZone(KL)
            return "${z.monthValue}/${z.dayOfMonth}"
        }
        /** 百分比取 1 位、去 .0；"-0" 显示为 "0"。 */
        fun pct1(v: Double): String = "%.1f".format(java.util.Locale.US, v).removeSuffix(".0").let { if (it == "-0") "0" else it }
        /** Unix 秒 → KL 时间 HH:mm。 */
        fun klTime(unix: Long): String = DateTimeFormatter.ofPattern("HH:mm").format(java.time.Instant.ofEpochSecond(unix).atZone(KL))
        /** 重置时刻 → KL「今天/明天 HH:mm」，更远的显示「月/日 HH:mm」。 */
        fun klWhen(unix: Long, now: Long): String {
            val z = java.time.Instant.ofEpochSecond(unix).atZone(KL)
            // "Today" is taken from now in the same zone, so day boundaries follow Kuala Lumpur
            // midnight, not the device zone.
            val todayKl = java.time.Instant.ofEpochSecond(now).atZone(KL).toLocalDate()
            val d = z.toLocalDate()
            val day = when {
                d == todayKl -> "今天"
                // Only the exact next calendar day reads as tomorrow; past days and later days
                // fall through to month/day.
                d == todayKl.plusDays(1) -> "明天"
                else -> "${z.monthValue}/${z.dayOfMonth}"
            }
            return "$day ${klTime(unix)}"
        }

        /** 未来的重置时刻 → 「HH:mm 重置」；未知或已过为空。 */
        fun resetClock(resetsAt: Long, now: Long = System.currentTimeMillis() / 1000): String =
            if (resetsAt != 0L && resetsAt > now) "${klTime(resetsAt)} 重置" else ""

        /** 距重置的倒计时。未知或已重置为空。 */
        fun untilLabel(resetsAt: Long, now: Long = System.currentTimeMillis() / 1000): String {
            val left = resetsAt - now
            // 0 means unknown, and a reset at or before now means already reset; both give an
            // empty string.
            if (resetsAt == 0L || left <= 0) return ""
            // For example, left = 93784 gives d = 1, h = 2, m = 3, shown as 1 day 2 hours; minutes
            // are dropped once days are shown.
            val d = left / 86400; val h = (left % 86400) / 3600; val m = (left % 3600) / 60
            return when {
                d > 0 -> zhEn("${d} 天 ${h} 小时后重置","Resets in ${d}d ${h}h")
                // Under a minute left shows 0 minutes, since m is floored.
                h > 0 -> zhEn("${h} 小时 ${m} 分后重置","Resets in ${h}h ${m}m")
                else -> zhEn("${m} 分钟后重置","Resets in ${m} min")
            }
        }

        /**
         * A missing window object gives null. pct goes through optInt, so a fractional value is
         * truncated and a missing one becomes 0.
         */
        private fun parseWindow(o: JSONObject, name: String): Window? {
            val w = o.optJSONObject(name) ?: return null
            val resetsAt = try {
                // Unlike iso(), there is no Instant.parse fallback here; any parse failure leaves
                // resetsAt at 0.
                java.time.OffsetDateTime.parse(w.optString("resets_at")).toEpochSecond()
            } catch (_: Throwable) { 0L }
            return Window(w.optInt("pct"), resetsAt)
        }
    }

    /**
     * Each light carries the emoji dot shown next to the budget.
     */
    enum class Light(val dot: String) { GREEN("🟢"), YELLOW("🟡"), RED("🔴") }

    /** 今天的建议量：把周额度 100% 摊成 7 份，第 day 天可用到 100×day/7。
        最后 RESERVE 个百分点留着，到下次加额前 RESERVE_EARLY 才放给 agent 用。 */
    data class DailyBudget(
        val day: Int,             // 本周第几天 1..7
        val usedPct: Int,         // 周用量
        val capPct: Double,       // 今天可用到（= 100×day/7）
        val leftPct: Double,      // = capPct − usedPct，可以是负的
        val nextAddAt: Long,      // 下一天的开始（unix 秒）
        val light: Light,         // RED：agent 余量 ≤ 0 或周用量 ≥ 95；
                                   // YELLOW：agent 余量 < 3 或周用量 ≥ 80；否则 GREEN
        val agentCapPct: Double,      // agent 可用到：保留未开时 = capPct − RESERVE
        val agentLeftPct: Double,     // = agentCapPct − usedPct，可负
        val tomorrowAgentLeftPct: Double?,  // 明天 agent 的余量（第 7 天没有明天：null）
        val lucasLeftPct: Double,     // 保留未开时 = max(0, min(RESERVE, capPct − usedPct))；已开 = 0
        val reserveOpensAt: Long,     // 保留放开的时刻（= nextAddAt − RESERVE_EARLY）
        val reserveOpen: Boolean      // now ≥ reserveOpensAt
    ) {
        companion object {
            /**
             * All time constants are in seconds, and the percent constants are in percentage
             * points of the weekly window.
             */
            const val DAY = 86400L
            const val RESERVE = 2.0          // 保留的百分点
            const val RESERVE_EARLY = 4 * 3600L  // 下次加额前多久放开保留

            /**
             * The budget is recomputed from the window and now on each call; nothing is cached.
             */
            fun of(week: Window, now: Long): DailyBudget? {
                // Without a known reset time the week cannot be split into days, so there is no
                // budget.
                if (week.resetsAt == 0L) return null
                // 重置时刻对齐到分钟，免得秒级漂移影响天数
                val reset = (week.resetsAt + 30) / 60 * 60
                // The window is taken to be exactly seven days ending at the rounded reset.
                val windowStart = reset - 7 * DAY
                // For example, now = windowStart + 2.5 days gives floorDiv 2 + 1 = day 3. Times
                // before the window or after the reset are clamped to day 1 or day 7.
                val day = ((now - windowStart).floorDiv(DAY) + 1).toInt().coerceIn(1, 7)
                // Day 3 gives a cap of 300/7 ≈ 42.857 percent.
                val cap = 100.0 * day / 7
                val left = cap - week.pct
                // nextAddAt is the end of the current day, so on day 7 it equals the rounded
                // reset.
                val nextAddAt = windowStart + day * DAY
                // The reserve opens 4 hours before nextAddAt.
                val reserveOpensAt = nextAddAt - RESERVE_EARLY
                val open = now >= reserveOpensAt
                // For example, pct 40 on day 3 before opening gives agentCap ≈ 40.857 and
                // agentLeft ≈ 0.857.
                val agentCap = if (open) cap else cap - RESERVE
                val agentLeft = agentCap - week.pct   // 可负
                // 第 7 天没有明天：null
                val tomorrowAgentLeft = if (day >= 7) null else (((day + 1) * 100.0 / 7) - RESERVE - week.pct)
                // In the same example, lucasLeft = min(2, 2.857) = 2. Once usage exceeds the cap
                // it is floored at 0, and it is always 0 after the reserve opens.
                val lucasLeft = if (open) 0.0 else minOf(RESERVE, cap - week.pct).coerceAtLeast(0.0)
                val light = when {
                    // RED is tested first, so pct 96 stays RED even with agent room left. In the
                    // day-3 example, agentLeft 0.857 falls through to YELLOW.
                    agentLeft <= 0 || week.pct >= 95 -> Light.RED
                    agentLeft < 3 || week.pct >= 80 -> Light.YELLOW
                    else -> Light.GREEN
                }
                // The arguments are positional and must match the constructor's field order.
                return DailyBudget(day, week.pct, cap, left, nextAddAt, light,
                    agentCap, agentLeft, tomorrowAgentLeft, lucasLeft, reserveOpensAt, open)
            }
        }
    }
}
