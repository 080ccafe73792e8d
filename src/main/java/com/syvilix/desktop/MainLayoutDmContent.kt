/*
 * Shows one direct-message conversation by id: its events come from the shared DM map, are
 * filtered by app.shownDm against the hidden-DM map, and go to Conversation. Callbacks write into
 * the given place, panel and viewing states; the query is fixed empty and clearing it does
 * nothing.
 */
package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvilix.buzzassistant.Threads
import com.syvilix.buzzassistant.nostr.Event
import java.awt.Frame

internal class MainLayoutDmContent(
    private val app: DesktopApp,
    private val window: Frame,
    private val dmMessages: State<Map<String, List<Event>>>,
    private val hiddenDms: State<Map<String, Long>>,
    private val deleted: State<Set<String>>,
    private val placeState: MutableState<Place>,
    private val panelState: MutableState<Panel?>,
    private val viewingState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(id: String) {
        // An id with no entry gives an empty list, so the view still renders.
        val messages = dmMessages.value[id] ?: emptyList()
        val shown = app.shownDm(id, messages, hiddenDms.value)
        Conversation(
            app = app,
            place = Place.Dm(id),
            messages = shown,
            deleted = deleted.value,
            query = "",
            window = window,
            // Picking a message opens the panel for its thread in this DM.
            onOpenThread = remember(id, shown) { { picked ->
                placeState.value = Place.Dm(id)
                // topId gets the filtered list, not the raw messages; keying the remember on id
                // and shown rebuilds this lambda whenever either changes, so it never holds a
                // stale list.
                panelState.value = Panel(Threads.topId(shown, picked), false, id)
            } },
            onView = remember { { viewingState.value = it } },
            onClearQuery = remember { {} },
        )
    }

}
