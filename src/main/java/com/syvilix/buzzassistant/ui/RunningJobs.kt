/*
 * Lists background jobs as rows. Each row has an avatar, the agent's name with the job's
 * translated label, a line with run time and ETA, and a progress line. Names, colours, avatars and
 * translation all come through the JobLook passed in. The rows are drawn in RunningJobsComparator
 * order; sortedWith returns a new list and leaves the caller's list as it was. Time texts are
 * worked out by RunningJobLines against now.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.RunningJobsComparator
import com.syvilix.buzzassistant.zhEn

/** Background turns the PC reports running, earliest first: who, what, for how long, progress and ETA. */
@Composable
fun RunningJobs(list: List<PlanUsage.Background>, look: JobLook, now: Long) {
    if (list.isEmpty()) return
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The count in the heading is the size of the whole list, and every entry gets a row.
        Text(zhEn("后台在跑（${list.size}）", "Running in the background (${list.size})"), fontWeight = FontWeight.Bold, fontSize = 14.sp)
        list.sortedWith(RunningJobsComparator()).forEach { b ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                look.avatar(b.agent, 24)
                Column {
                    // The agent's colour tints only this first line; the two lines below use the
                    // muted colour.
                    Text(look.name(b.agent) + " · " + look.tr(b.shown), color = look.color(b.agent), fontSize = 13.sp)
                    val muted = MaterialTheme.colorScheme.onSurfaceVariant
                    // Both the run time and the ETA are measured against the same now, so they
                    // stay consistent within one frame.
                    Text(RunningJobLines.ran(b.since, now) + " · " + RunningJobLines.eta(b.eta, now), fontSize = 12.sp, color = muted)
                    Text(RunningJobLines.progress(b.progress), fontSize = 12.sp, color = muted)
                }
            }
        }
    }
}
