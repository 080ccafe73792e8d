package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeBuildingPack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The office card's action for a person, given the card's pick callback. */
fun officeCard(app: DesktopApp): (Office.Person, () -> Unit) -> Unit =
    { person, pick -> officeCardAction(app, person, pick) }

/**
 * Builds the office roster from the app's state. The result is remembered until
 * any of the watched inputs changes.
 */
@Composable
fun rememberOfficePeople(app: DesktopApp, jobs: List<Job>? = LocalJobs.current): List<Office.Person> {
    val taskBoard by app.relay.taskBoard.collectAsState()
    val live by app.liveShown.collectAsState()
    val plan by app.relay.planUsage.collectAsState()
    val kagePlan by app.relay.kageUsage.collectAsState()
    val profiles by app.relay.profiles.collectAsState()
    val anime by app.girlfriend.collectAsState()
    val aliases by app.aliases.collectAsState()
    val archived by app.relay.archived.collectAsState()
    val looks by KageOffice.looks.collectAsState()

    // Load the building pack off the main thread on entry.
    val pack by OfficeBuildingPack.state.collectAsState()
    // Keyed on Unit, so the load runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadOfficeData(app) } }

    // Load the sprite frames off the main thread on entry.
    val sprites by KageSprites.ready.collectAsState()
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadOfficeFrames(app) } }

    // Ticks once a minute; keying the roster on it refreshes relative times.
    val minute by produceState(System.currentTimeMillis() / 60_000) {
        // The first value is set at creation, so this loop only replaces it after each full
        // minute; it ends when the composable leaves composition.
        while (true) { delay(60_000); value = System.currentTimeMillis() / 60_000 }
    }

    // Several keys are never read inside the builder (profiles, anime, aliases, archived, pack,
    // sprites); they are listed so the roster rebuilds when those flows change. Dropping one
    // leaves the roster stale until another key moves.
    return remember(
        jobs, taskBoard, live, plan, kagePlan, profiles, anime, aliases, archived, looks, pack, sprites, minute,
    ) {
        Office.build(
            assistantChannels = app.officeAssistants(),
            labelFor = { channel -> app.chats.firstOrNull { it.id == channel }?.title ?: channel },
            channelTitle = { channel -> app.chatTitle(channel) },
            taskBoard = taskBoard,
            jobs = jobs,
            live = live.pruned(System.currentTimeMillis() / 1000),
            planUsage = plan,
            kagePlan = kagePlan,
            interestLook = looks,
        )
    }
}
