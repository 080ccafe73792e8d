package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.TeamGraph
import com.syvilix.buzzassistant.TurnNotes
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.ui.WorkProgress

@Composable
private fun OfficeProgress(app: DesktopApp) {
    val jobs = LocalJobs.current
    val live by app.liveShown.collectAsState()
    // Seconds since the epoch; now / 60 gives the minute used as a remember key.
    val now = System.currentTimeMillis() / 1000
    // Keyed on the current minute, so the graph is rebuilt at most once a minute.
    val graph = remember(jobs, now / 60, live) {
        val g = TeamGraph.build(jobs, null, now)
        // Open turns (endedAt == null) are added to the working set here because TeamGraph.build
        // gets only jobs and the time, not the live turns.
        g.copy(working = g.working + live.turns.filter { it.endedAt == null }.map { it.agent })
    }
    val busy = LocalBusy.current
    val doing = LocalDoing.current
    val reactions by app.relay.reactions.collectAsState()
    val notes by app.relay.notes.collectAsState()
    val allById = rememberAllById(app)
    // Agents with a turn still open are counted as busy here too, and Config.LUCAS is dropped so
    // it never shows as working.
    val working = remember(busy, live, jobs, doing, reactions, notes, allById) {
        WorkBoard.workingNow(
            (busy + live.turns.filter { it.endedAt == null }.map { it.agent })
                .filterNot { it == Config.LUCAS },
            jobs,
            doing.mapNotNull { (pk, d) -> d.second?.let { pk to it } }.toMap(),
            allById,
            setOf(Config.LUCAS, app.keys.pubkeyHex),
            reactions.values,
            TurnNotes.byEvent(notes)
        )
    }
    val channels by app.relay.channels.collectAsState()
    val board by app.relay.taskBoard.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        val look = rememberJobLook(app)
        val openJob = remember(app) { { j: Job -> jobTapped(app, j) } }
        val openChan = remember(app, channels) {
            { e: Event -> channelEvent(app, channels.channels, e)?.let { app.openThread(it) } }
        }
        val assistants = remember(profiles) {
            // Recomputed only when profiles change, so any other input to officeAssistants is not
            // watched here.
            app.officeAssistants().filter { it != Config.LUCAS }.distinct()
        }
        com.syvilix.buzzassistant.ui.WorkProgress(
            graph = graph,
            working = working,
            byId = allById,
            look = look,
            now = now,
            onJob = openJob,
            onEvent = openChan,
            board = board,
            profiles = assistants,
            onName = remember(profiles) {
                { k: String ->
                    (profiles[k.lowercase()] ?: profiles[k])?.name?.takeIf { it.isNotBlank() }
                        ?: k.take(24)
                }
            }
        )
        // When Brand.kage is set, the work board is never shown.
        if (!Brand.kage) {
            WorkBoardView(app, isEmpty = working.isEmpty())
        }
    }
}
