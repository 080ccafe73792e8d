/*
 * Picks the composable that fills the center area from the current place and passes it callbacks
 * that write back into the shared state holders. Each thread-opening callback maps a message id to
 * its thread's top id with Threads.topId over the list the message came from, then opens the panel
 * for that chat: the channel for team and office, the peer id for direct messages. File callbacks
 * only set the viewed path.
 */
package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Threads
import com.syvilix.buzzassistant.nostr.Event
import java.awt.Frame

/**
 * The center content region for the current place: the team conversation, a direct
 * conversation, the files, the office or the Windows tasks. Opening a message shows
 * its thread in the panel; opening a file sets what is being viewed.
 */
class MainLayoutContent(
    private val app: DesktopApp,
    private val window: Frame,
    private val messages: State<List<Event>>,
    private val dmMessages: State<Map<String, List<Event>>>,
    private val full: Boolean,
    private val place: MutableState<Place>,
    private val deleted: State<Set<String>>,
    private val query: MutableState<String>,
    private val panel: MutableState<Panel?>,
    private val viewing: MutableState<String?>,
    private val hiddenDms: State<Map<String, Long>>,
    private val officeFull: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Copied into a local so that the is Place.Dm branch can smart-cast it and read p.id.
        val p = place.value
        when (p) {
            Place.Office -> OfficePlace(app, full, { officeFull.value = !officeFull.value }, window,
                { id -> panel.value = Panel(Threads.topId(messages.value, id), false, chat = Config.CHANNEL) },
                { path -> viewing.value = path },
                { peer, id ->
                    place.value = Place.Dm(peer)
                    // The place switches to the peer's conversation before the panel opens; a peer
                    // with no stored messages passes an empty list to the lookup.
                    panel.value = Panel(Threads.topId(dmMessages.value[peer] ?: emptyList(), id), false, chat = peer)
                })
            Place.Team -> Conversation(app, p, messages.value, deleted.value, query.value, window,
                { id -> panel.value = Panel(Threads.topId(messages.value, id), false, chat = Config.CHANNEL) },
                { path -> viewing.value = path },
                { query.value = "" },
                loadOlder = false)
            Place.Files -> FilesView(app, window, { path -> viewing.value = path })
            is Place.Dm -> {
                val shown = app.shownDm(p.id, dmMessages.value[p.id] ?: emptyList(), hiddenDms.value)
                // The panel lookup uses the peer's full stored list, not shown, so the top id is
                // searched among all stored messages rather than only those shownDm returns.
                Conversation(app, p, shown, deleted.value, query.value, window,
                    { id -> panel.value = Panel(Threads.topId(dmMessages.value[p.id] ?: emptyList(), id),
                        false, chat = p.id) },
                    { path -> viewing.value = path },
                    { query.value = "" },
                    loadOlder = false)
            }
            Place.WinTasks -> WinTasksPlace(app)
            // Only this branch passes a modifier, filling the area with 12 dp of padding.
            Place.Work -> WorkBoardView(app, Modifier.fillMaxSize().padding(12.dp))
        }
    }
}
