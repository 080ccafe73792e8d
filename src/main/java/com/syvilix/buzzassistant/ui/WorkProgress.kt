/*
 * Renders one panel that starts with a heading counting the working agents. For each agent it
 * shows an avatar with the name and the number of active asks aimed at them, then an optional
 * progress line. Below that come either up to three job rows or, when there are no jobs, the task
 * board's current item. A last line names every profile that has no entry in working. Names come
 * from onName, a tap on a job row calls onJob, and the arrow calls onEvent with the thread root
 * when byId holds it, or else with the job's own event.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TeamGraph
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.threadRoot
import com.syvilix.buzzassistant.zhEn

/**
 * Who is working on what right now: each working agent with the asks still open to them, their
 * live progress and their jobs (a tap opens the job; the arrow opens the thread it sits in), then
 * the assistants who are idle.
 */
@Composable
fun WorkProgress(
    graph: TeamGraph.Graph,
    working: List<Pair<String, List<Job>>>,
    byId: Map<String, Event>,
    look: JobLook,
    now: Long,
    onJob: (Job) -> Unit,
    onEvent: (Event) -> Unit,
    board: TaskBoard?,
    profiles: List<String>,
    onName: (String) -> String,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceContainer)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(zhEn("⚙ 正在做（${working.size}）", "⚙ Working now (${working.size})"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        for ((pk, jobs) in working) {
            val name = onName(pk)
            // Sums active over every graph edge whose target is this agent. For example, two edges
            // into pk with active 2 and 1 show ❓3, while a total of 0 shows no badge.
            val asked = graph.edges.filter { it.to == pk }.sumOf { it.active }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                look.avatar(pk, 22)
                Text(name + if (asked > 0) "  ❓$asked" else "", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            look.progress(pk)?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2) }
            // With no job to show, the task board's working row for the agent says what they are on.
            if (jobs.isEmpty()) {
                // board.of is queried with the display name from onName, not with the key pk. A
                // null board, a null result or no WORKING entry shows nothing.
                board?.of(name)?.firstOrNull { it.state == TaskBoard.State.WORKING }?.let {
                    Text("#${it.num} ${it.what}", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Only the first three jobs get a row, and any further jobs are neither listed nor
            // counted anywhere in the panel.
            for (job in jobs.take(3)) {
                // Takes the first non-blank line of the job's text, trimmed. Text without such a
                // line gives an empty label before the elapsed time.
                val text = look.text(job.ev).lines().firstOrNull { it.isNotBlank() }.orEmpty().trim()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${job.state.icon} $text · ${WorkBoard.elapsed(job.since, now)}",
                        Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).clickable { onJob(job) }.padding(2.dp),
                        fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Falls back to the job's own event when it has no thread root or the root is
                    // not in byId, so the arrow always has an event to open.
                    val at = threadRoot(job.ev)?.let { byId[it] } ?: job.ev
                    Text(
                        " ↗ ", Modifier.clip(RoundedCornerShape(6.dp)).clickable { onEvent(at) },
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
        // Idle means listed in profiles but absent as a key in working. An agent present in
        // working with an empty job list still counts as working.
        val idle = profiles.filter { pk -> working.none { it.first == pk } }
        if (idle.isNotEmpty()) {
            Text(
                zhEn("闲着：", "Idle: ") + idle.joinToString(zhEn("、", ", "), transform = onName),
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
