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
import com.syvilix.buzzassistant.zhEn
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * The plan's usage windows as tiles: five hours (unless the plan has none), the week, and the
 * week's Opus share when reported. Level 2 is where Office.stopped halts the agents (85% of five
 * hours, 95% of the week), level 1 a warning from 80%.
 */
fun officeQuotaTiles(usage: PlanUsage?, now: Long): List<QuotaTile> {
    fun tile(label: String, w: PlanUsage.Window?, stop: Int): QuotaTile =
        if (w == null) QuotaTile(label, "—", "", 0)
        else QuotaTile(
            label, zhEn("已用 ${w.pct}%", "${w.pct}% used"), PlanUsage.untilLabel(w.resetsAt, now),
            when { w.pct >= stop -> 2; w.pct >= 80 -> 1; else -> 0 }, w.pct / 100f,
        )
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
                LinearProgressIndicator({ t.used ?: 0f }, Modifier.fillMaxWidth().padding(vertical = 4.dp), color = c)
                if (t.sub.isNotEmpty()) Text(t.sub, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** The time in seconds, moving on once a second while shown, so countdowns stay current. */
@Composable
fun rememberTickingNow(): Long = produceState(System.currentTimeMillis() / 1000) {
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
