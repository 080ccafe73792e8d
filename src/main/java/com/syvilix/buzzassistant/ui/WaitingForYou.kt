/*
 * Draws an error-coloured card headed by the number of jobs. For each job it shows a JobLine,
 * which calls onOpen when tapped, and then an indented "Needs" text of at most two lines when a
 * need can be found. events is passed on to lastWord to find the thread's messages, and look
 * supplies text extraction and translation.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn

/** Asks an agent is stuck on until you answer, each with what it needs from you. Hidden when none. */
@Composable
fun WaitingForYou(jobs: List<Job>, events: Map<String, Event>, look: JobLook, now: Long, onOpen: (Job) -> Unit) {
    if (jobs.isEmpty()) return
    Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Column(Modifier.padding(10.dp)) {
            Text(
                zhEn("✋ 等你回（${jobs.size}）", "✋ Waiting for you (${jobs.size})"),
                fontWeight = FontWeight.Bold, fontSize = 14.sp, color = MaterialTheme.colorScheme.onErrorContainer,
            )
            jobs.forEach { job ->
                JobLine(job, look, now) { onOpen(job) }
                // The note's need, else the agent's own last word in the thread.
                val need = job.note?.needs?.takeIf { it.isNotBlank() } ?: lastWord(job, events)?.let(look.text)
                // When neither source gives anything, the job shows only its JobLine.
                if (need != null) {
                    Text(
                        zhEn("要你：", "Needs: ") + look.tr(need), maxLines = 2, overflow = TextOverflow.Ellipsis,
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onErrorContainer,
                        modifier = Modifier.padding(start = 32.dp, bottom = 4.dp),
                    )
                }
            }
        }
    }
}
