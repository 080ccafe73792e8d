package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.TeamGraph
import com.syvilix.buzzassistant.ui.GraphBoard

/** Builds the office blackboard view from live state, the task board, and the assistant profiles. */
@Composable
fun OfficeBlackboard(app: DesktopApp, modifier: Modifier) {
    val jobs = localJobs.current
    val live by app.liveShown.collectAsState()
    val now = System.currentTimeMillis() / 1000
    // Part of the graph's rebuild key; changes once a minute.
    val minutes = now / 60
    // The graph is rebuilt only when jobs, the minute or live state change, so `now` inside it can
    // be up to a minute stale between rebuilds.
    val graph = remember(jobs, minutes, live) {
        var g = TeamGraph.build(jobs, null, now)
        // Agents with a live turn that has not ended count as working.
        val liveWorking = live.turns.filter { it.endedAt == null }.map { it.agent }
        // Live working agents are added to the built set rather than replacing it.
        g = g.copy(working = g.working + liveWorking)
        g
    }
    val board by app.relay.taskBoard.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    val look = rememberJobLook(app)
    val shown = remember(profiles) {
        // Config.LUCAS is never shown, and duplicates are dropped. The list is recomputed only
        // when profiles change.
        app.officeAssistants().filter { it != Config.LUCAS }.distinct()
    }
    // Falls back to the raw id when no profile or name exists.
    val nameOf: (String) -> String = { profiles[it]?.name ?: it }
    GraphBoard(graph, look, modifier, board, shown, nameOf)
}
