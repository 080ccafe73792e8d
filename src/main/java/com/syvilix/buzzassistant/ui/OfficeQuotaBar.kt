package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.TurnMetric
import com.syvilix.buzzassistant.UsageEstimate
import com.syvilix.buzzassistant.UsageForecast
import com.syvilix.buzzassistant.agentShares
import com.syvilix.buzzassistant.summarizeCost
import com.syvilix.buzzassistant.zhEn
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The plan's usage windows as tiles: five hours (unless the plan has none), the week, and the
 * week's Opus share when reported. Level 2 is where Office.stopped halts the agents (85% of five
 * hours, 95% of the week), level 1 a warning from 80%.
 */
fun officeQuotaTiles(usage: PlanUsage?, now: Long): List<QuotaTile> {
    // An unreported window shows "—" at level 0 with no fraction. Otherwise the level comes from
    // pct: at stop 85, 84% gives 1 and 85% gives 2; at stop 95, 90% gives 1. A pct of 42 makes a
    // fraction of 0.42.
    fun tile(label: String, w: PlanUsage.Window?, stop: Int): QuotaTile =
        if (w == null) QuotaTile(label, "—", "", 0)
        else QuotaTile(
            label, zhEn("已用 ${w.pct}%", "${w.pct}% used"), PlanUsage.untilLabel(w.resetsAt, now),
            when { w.pct >= stop -> 2; w.pct >= 80 -> 1; else -> 0 }, w.pct / 100f,
        )
    // The week tile is always there, showing "—" even with no usage. The five-hour tile is dropped
    // when the plan has no such window, and Opus appears only when it is reported.
    return listOfNotNull(
        tile(zhEn("5 小时", "5 hours"), usage?.fiveHour, 85).takeUnless { usage?.noFiveHour() == true },
        tile(zhEn("本周", "Week"), usage?.week, 95),
        usage?.weekOpus?.let { tile("Opus", it, 95) },
    )
}

/** Percent of the window still left; null when the window is not reported. */
val QuotaTile.quotaLeft: Int? get() = used?.let { (100 - it * 100).roundToInt().coerceAtLeast(0) }

/** The usage tiles in one row, each with its bar and the time to its reset. */
@Composable
fun OfficeQuotaBar(usage: PlanUsage?, now: Long, modifier: Modifier = Modifier) {
    Row(modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (t in officeQuotaTiles(usage, now)) {
            // These are the same red, amber and green as in KageLines, for levels 2, 1 and 0.
            val c = when (t.level) { 2 -> Color(0xFFE5484D); 1 -> Color(0xFFF5A524); else -> Color(0xFF30A46C) }
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).padding(8.dp),
            ) {
                Row {
                    Text(t.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text(t.value, fontSize = 12.sp, color = c, fontWeight = FontWeight.SemiBold)
                }
                // An unreported window draws an empty bar.
                LinearProgressIndicator({ t.used ?: 0f }, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = c)
                if (t.sub.isNotEmpty()) Text(t.sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * The lines under the tiles: the week's estimate since the week % last changed, the forecast of
 * the day's share at the last hour's pace (with each elapsed day's use), the API balance with its
 * spent bar, and each agent's step now.
 */
fun officeUsageLines(usage: PlanUsage?, weekChangedAt: Long, metrics: Collection<TurnMetric>, now: Long, nameOf: (String) -> String): List<KageLine> {
    // With no week report the card has no lines at all, not even the API credit or the steps.
    val week = usage?.week ?: return emptyList()
    // The week estimate below takes the week's start as resetsAt rounded to the nearest minute,
    // minus seven days: a resetsAt of 1000029 rounds to 1000020, giving a start of 395220.
    val out = ArrayList<KageLine>()
    // Counted from when the week % last changed: every report moves updatedAt, even with the same %.
    UsageEstimate.week(week.pct, weekChangedAt, (week.resetsAt + 30) / 60 * 60 - 7 * 86400L, metrics)?.let { pct ->
        val since = PlanUsage.klWhen(weekChangedAt, now)
        // pct is in percent, so 37.5 becomes a bar of 0.375.
        out += KageLine(zhEn("本周估计", "Week estimate"), "≈ ${UsageEstimate.pct2(pct)}%", (pct / 100).toFloat(),
            sub = zhEn("按本周 % 在 $since 变动后的 token 推算", "worked out from the tokens since the week % changed, $since"))
    }
    // There is no today line when there is no daily budget or no forecast.
    usage.daily(now)?.let { b ->
        UsageForecast.of(week, b, metrics, now)?.let { f ->
            out += KageLine(
                zhEn("今天的份额", "Today's share"),
                b.light.dot + " " + zhEn("每小时 ${PlanUsage.pct1(f.perHourDayPct)}%", "${PlanUsage.pct1(f.perHourDayPct)}% an hour"),
                level = when (b.light) { PlanUsage.Light.RED -> 2; PlanUsage.Light.YELLOW -> 1; else -> 0 },
                sub = when {
                    // Being out already is checked before the run-out time, so a spent share never
                    // shows a time.
                    f.alreadyOut -> zhEn("今天的份额已经用完", "Today's share is used up")
                    f.runOutAt != null -> zhEn("约 ${PlanUsage.klWhen(f.runOutAt, now)} 用完", "runs out ~ ${PlanUsage.klWhen(f.runOutAt, now)}")
                    else -> zhEn("撑得到下次加额", "lasts until the next refill")
                } + zhEn(" · 每天：", " · each day: ") + f.days.joinToString(" · ") { PlanUsage.pct1(it) + "%" },
            )
        }
    }
    // The credit line does not depend on the daily budget; it appears whenever apiCredit is
    // reported.
    usage.apiCredit?.let { c -> out += KageLine(usage.apiHeadline(), c.detail(), c.spentFraction()) }
    // Each agent with a step gets one line, after the usage lines.
    usage.stepNow(now).forEach { (agent, step) -> out += KageLine(nameOf(agent), step) }
    return out
}

/** The cost card: today, the week and the month, then each agent's week with their share of it. */
fun officeCostLines(metrics: Collection<TurnMetric>, now: Long, nameOf: (String) -> String): List<KageLine> {
    // With no turns there is no cost card at all, not even a zero one.
    if (metrics.isEmpty()) return emptyList()
    val c = summarizeCost(metrics)
    // Shares count the seven days back from now. An agent missing from them gets no bar.
    val shares = agentShares(metrics, now - 7 * 86400L).associateBy { it.agent }
    fun money(v: Double) = PlanUsage.money(v)
    return listOf(
        KageLine(
            zhEn("💵 花费", "💵 Cost"),
            zhEn("今天 ${money(c.today)} · 本周 ${money(c.week)} · 30 天 ${money(c.month)}",
                "today ${money(c.today)} · week ${money(c.week)} · 30 days ${money(c.month)}"),
            sub = if (c.unpriced > 0) zhEn("${c.unpriced} 次没有价钱", "${c.unpriced} turns without a price") else "",
        ),
    ) + c.perAgent.map { a ->
        KageLine(nameOf(a.agent), money(a.costUsd) + zhEn(" · ${a.turns} 次 · ${a.tokens} token", " · ${a.turns} turns · ${a.tokens} tokens"),
            shares[a.agent]?.share?.toFloat())
    }
}

/** Labelled lines, each with its value, an optional bar coloured by its level, and a sub text. */
@Composable
fun KageLines(lines: List<KageLine>, modifier: Modifier = Modifier) {
    Column(modifier.padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (l in lines) {
            val c = when (l.level) { 2 -> Color(0xFFE5484D); 1 -> Color(0xFFF5A524); else -> Color(0xFF30A46C) }
            Row {
                Text(l.label, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text(l.value, fontSize = 12.sp)
            }
            // The bar appears only when a fraction is set, and its colour follows the line's
            // level.
            l.fraction?.let { f -> LinearProgressIndicator({ f }, Modifier.fillMaxWidth(), color = c) }
            if (l.sub.isNotEmpty()) Text(l.sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** The time in seconds, moving on once a second while shown, so countdowns stay current. */
@Composable
fun rememberTickingNow(): Long = produceState(System.currentTimeMillis() / 1000) {
    // The loop ends only when produceState's coroutine is cancelled on leaving the composition.
    // Seconds are truncated, and the first value is taken before any delay.
    while (true) {
        delay(1000)
        value = System.currentTimeMillis() / 1000
    }
}.value

/**
 * Outside Kage the plan usage is the user's own; in a Kage company only its owners and admins,
 * the ones whose PCs report usage, see the host's.
 */
fun seesHostUsage(kage: Boolean, roles: Map<String, String>, myPk: String): Boolean =
    !kage || roles[myPk] == "owner" || roles[myPk] == "admin"
