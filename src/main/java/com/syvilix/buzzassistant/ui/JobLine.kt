package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.JobState
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.threadRoot

/** One job on a line: the agent, the state, how long, and the ask. Tapping it opens the job. */
@Composable
internal fun JobLine(job: Job, look: JobLook, now: Long, onClick: () -> Unit) {
    // The whole row is one tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        look.avatar(job.agent, 24)
        // Weight 1 lets the text column take the width the avatar and queue number leave, so the
        // ask can ellipsize.
        Column(Modifier.weight(1f)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(look.name(job.agent), color = look.color(job.agent), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text("${job.state.icon} ${job.state.label}", color = stateColor(job.state), fontSize = 12.sp)
                Text(WorkBoard.ago(job.since, now), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The ask is cut to one line here. The full text is in the job detail.
            Text(look.text(job.ev), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
        }
        // A queued ask shows its place in the agent's queue.
        if (job.state == JobState.QUEUED && job.queue > 0) {
            // A fixed width, so the text column doesn't resize as the number gains digits.
            Text("#${job.queue}", Modifier.width(28.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

/** Colour of a job state: stuck and failed stand out, finished ones recede. */
@Composable
internal fun stateColor(state: JobState): Color = when (state) {
    // There is no else branch, so a new JobState won't compile until it gets a colour.
    JobState.WORKING -> MaterialTheme.colorScheme.primary
    JobState.STUCK, JobState.FAILED -> MaterialTheme.colorScheme.error
    JobState.QUEUED, JobState.NONE -> MaterialTheme.colorScheme.tertiary
    JobState.ANSWERED, JobState.DONE -> MaterialTheme.colorScheme.onSurfaceVariant
}

/** The agent's newest message in the ask's thread since the ask: its reply or its question. */
internal fun lastWord(job: Job, events: Map<String, Event>): Event? {
    // An ask that starts its own thread is its own root.
    val root = threadRoot(job.ev) ?: job.ev.id
    // Scans every event, not just the thread. The ask's own second counts (>=), and on a createdAt
    // tie the first one found wins.
    return events.values
        .filter { it.pubkey == job.agent && it.createdAt >= job.ev.createdAt && (threadRoot(it) ?: it.id) == root }
        .maxByOrNull { it.createdAt }
}
