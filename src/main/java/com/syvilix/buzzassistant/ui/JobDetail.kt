/*
 * Renders one job's full detail from the Job and the look helpers, with sections chosen by
 * job.state and by whether the agent sent a progress note. Stop is a two-step flow held in three
 * states keyed on the job's event id, so opening another job starts it fresh. Stop first sets
 * sure. The confirm button then sets asking and launches awaitStopAnswer in this composable's
 * scope, passing onStop along with the answer, asking and sure states.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.JobState
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.launch

/**
 * One job in full: the ask, its state, the live progress, the plan and steps the agent reports,
 * its last word, and Stop for a job that is being worked on. "Open the chat" runs [openJobChat],
 * then [onOpenChat], the holder's own step (the sheet closes).
 */
@Composable
fun JobDetail(
    job: Job,
    allEvents: Map<String, Event>,
    look: JobLook,
    now: Long,
    notesAt: Long,
    onOpenChat: () -> Unit,
    onStop: suspend () -> String?,
    openJobChat: () -> Unit,
) {
    // The scope is cancelled when the detail leaves composition, so a stop still in flight is
    // dropped with it.
    val scope = rememberCoroutineScope()
    // Stop asks once more before it sends; the answer stays shown until the next try.
    val sure = remember(job.ev.id) { mutableStateOf(false) }
    // True while the stop request is out; the buttons give way to "Stopping…" so it can't be sent
    // twice.
    val asking = remember(job.ev.id) { mutableStateOf(false) }
    // Holds the text written back by awaitStopAnswer; pressing Stop again clears it.
    val answer = remember(job.ev.id) { mutableStateOf<String?>(null) }
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            look.avatar(job.agent, 40)
            Column {
                Text(look.name(job.agent), color = look.color(job.agent), fontWeight = FontWeight.Bold, fontSize = 16.sp)
                // Age comes from job.since against the caller's now, so the age line only changes
                // when the caller passes a new now.
                Text("${job.state.icon} ${job.state.label} · ${WorkBoard.ago(job.since, now)}", color = stateColor(job.state), fontSize = 13.sp)
            }
        }
        // Only a job handed over by someone other than the owner names who handed it over.
        if (job.from != Config.LUCAS) {
            Text(zhEn("${look.name(job.from)} 交代的", "Handed over by ${look.name(job.from)}"), fontSize = 13.sp, color = muted)
        }
        Text(look.text(job.ev))
        if (job.state == JobState.QUEUED) Text(WorkBoard.queuedLine(job.queue), fontSize = 13.sp)
        // Live progress shows only while working and only if the look has any for this agent.
        if (job.state == JobState.WORKING) look.progress(job.agent)?.let { Text(RunningJobLines.progress(it), fontSize = 13.sp) }

        val note = job.note
        // No note: a notesAt of 0 is read as progress sync never having reported, otherwise the
        // agent simply sent no plan.
        if (note == null) {
            Text(
                if (notesAt == 0L) zhEn("没有计划和步骤：电脑上的进度同步还没开", "No plan or steps: progress sync on the PC isn't on")
                else zhEn("TA 没报计划和步骤", "No plan or steps reported"),
                fontSize = 13.sp, color = muted,
            )
        } else {
            if (note.detail.isNotBlank()) Text(look.tr(note.detail), fontSize = 13.sp)
            // What the agent needs from the user is drawn in the error colour so it stands out.
            if (note.needs.isNotBlank()) Text(zhEn("要你：", "Needs: ") + look.tr(note.needs), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            // Each plan entry is a (text, done) pair and gets a ticked or empty box.
            note.plan.forEach { (text, done) -> Text((if (done) "☑ " else "☐ ") + look.tr(text), fontSize = 13.sp) }
            note.steps.forEach { Text("· " + look.tr(it), fontSize = 12.sp, color = muted) }
            // Shows how old the note is, measured against the same now as the state line.
            Text(zhEn("更新于 ", "Updated ") + WorkBoard.ago(note.at, now), fontSize = 12.sp, color = muted)
        }
        // The agent's newest event in the ask's thread at or after the ask, if there is one.
        lastWord(job, allEvents)?.let {
            Text(zhEn("TA 最后说：", "Their last word:"), fontSize = 12.sp, color = muted)
            Text(look.text(it), fontSize = 13.sp)
        }

        answer.value?.let { Text(it, fontSize = 13.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The job's chat is opened before the holder's step runs.
            TextButton(onClick = { openJobChat(); onOpenChat() }) { Text(zhEn("去聊天里看", "Open the chat")) }
            // Stopping only means something while a turn is on it.
            if (job.state == JobState.WORKING) when {
                asking.value -> Text(zhEn("正在叫停…", "Stopping…"), color = muted)
                sure.value -> {
                    // asking is set before the launch, so the next frame already shows
                    // "Stopping…".
                    TextButton(onClick = {
                        asking.value = true
                        scope.launch { awaitStopAnswer(onStop, answer, asking, sure) }
                    }) { Text(zhEn("确定停下", "Yes, stop"), color = MaterialTheme.colorScheme.error) }
                    // Backing out keeps any earlier answer on screen.
                    TextButton(onClick = { sure.value = false }) { Text(zhEn("取消", "Cancel")) }
                }
                else -> TextButton(onClick = { answer.value = null; sure.value = true }) { Text(zhEn("停下", "Stop")) }
            }
        }
    }
}
