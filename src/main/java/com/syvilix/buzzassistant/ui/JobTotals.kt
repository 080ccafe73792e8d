/*
 * Shows four count tiles and an optional agents-at-work line, all from one Dashboard.of pass over
 * the jobs. That pass uses the wall clock in seconds at the moment of composition, and a sync
 * label passed in as is sits below.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Dashboard
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.zhEn

/** The jobs counted at a glance (in progress, waiting on you, done today, queued), and where plans come from. */
@Composable
fun JobTotals(jobs: List<Job>, syncLabel: String) {
    // The clock is read at composition, so the "done today" count only moves when the caller
    // recomposes; dividing by 1000 gives seconds.
    val d = Dashboard.of(jobs, System.currentTimeMillis() / 1000)
    Column(Modifier.padding(horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Total(d.working, zhEn("进行中", "In progress"))
            Total(d.waitingYou, zhEn("等你回", "Waiting on you"))
            Total(d.doneToday, zhEn("今天完成", "Done today"))
            Total(d.queued, zhEn("排队", "Queued"))
        }
        // The line is left out entirely when no agent is working.
        if (d.agentsWorking > 0) {
            Text(zhEn("${d.agentsWorking} 位助手在干活", "${d.agentsWorking} assistants at work"), fontSize = 12.sp)
        }
        Text(syncLabel, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One tile: the count over its label, on the surface-variant colour.
 */
@Composable
private fun Total(n: Int, label: String) {
    Surface(shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The number is bold and larger than its label.
            Text("$n", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
