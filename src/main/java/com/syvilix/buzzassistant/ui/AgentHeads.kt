package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn

/**
 * One head per agent: who it is, what its queue holds and what it is doing now. Tapping a head
 * opens its jobs and, in the overview, its rows on the shared task board.
 */
@Composable
fun AgentHeads(
    people: List<Pair<String, List<Job>>>,
    expanded: String?,
    events: Map<String, Event>,
    look: JobLook,
    now: Long,
    onToggle: (String) -> Unit,
    onJob: (Job) -> Unit,
    onReconnect: () -> Unit,
    board: TaskBoard?,
    nameOf: (String) -> String?,
    overview: Boolean,
) {
    // Board rows are matched by name only in the overview; otherwise no head looks any up.
    val boardName: (String) -> String? = if (overview) nameOf else AgentHeadsNullLambda
    // A text when the board is old and null otherwise. With no board there is no banner.
    val stale = board?.let { TaskBoard.stale(it.at, now) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (overview && stale != null) {
            // An old board usually means the subscription went quiet; reconnecting fetches it again.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stale, Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                TextButton(onClick = onReconnect) { Text(zhEn("重新连接", "Reconnect")) }
            }
        }
        people.forEach { (pk, jobs) ->
            val rows = board?.of(boardName(pk)).orEmpty()
            val open = expanded == pk
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceContainer) {
                Column(Modifier.padding(8.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable { onToggle(pk) },
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar is 32 in size.
                        look.avatar(pk, 32)
                        Column(Modifier.weight(1f)) {
                            Text(look.name(pk), color = look.color(pk), fontWeight = FontWeight.SemiBold)
                            // The board count is appended only when this agent has rows.
                            val count = if (rows.isEmpty()) "" else zhEn(" · 看板 ${rows.size} 件", " · ${rows.size} on the board")
                            Text(WorkBoard.queueSummary(jobs) + count, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // What it is doing this minute; an idle agent shows its about line in the overview.
                            val line = look.progress(pk)?.let(RunningJobLines::progress) ?: if (overview) look.about(pk) else null
                            // One line, cut with an ellipsis so the head keeps its height.
                            if (line != null) Text(line, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                        }
                        Text(if (open) "▾" else "▸")
                    }
                    if (open) {
                        // The queue first, then every other job once; subtracting a set keeps the
                        // rest in their own order.
                        val todo = WorkBoard.queue(jobs)
                        // What still needs doing first, then the finished and stale ones.
                        (todo + (jobs - todo.toSet())).forEach { job -> JobLine(job, look, now) { onJob(job) } }
                        // Shown only when neither list has anything; jobs alone or rows alone
                        // suppress it.
                        if (jobs.isEmpty() && rows.isEmpty()) {
                            Text(zhEn("手上没有任务", "Nothing on hand"), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        rows.forEach { row ->
                            // A row whose message is one of this agent's jobs opens that job.
                            val job = TaskBoard.messageFor(row, events.values)?.let { ev -> jobs.firstOrNull { it.ev.id == ev.id } }
                            // The row is clickable only when it maps to one of this agent's jobs.
                            Row(
                                Modifier.fillMaxWidth().clickable(enabled = job != null) { job?.let(onJob) }.padding(vertical = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(row.state.label, color = Color(row.state.color), fontSize = 12.sp)
                                Text("#${row.num} ${row.what}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                                if (row.due.isNotBlank()) Text(row.due, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }
}
