/*
 * Builds the main window's top-to-bottom column: an optional top bar with a search field, then
 * update and connection banners, then the main body. The boolean flags fixed at construction
 * decide which pieces appear, while the shared states are passed through to the body. When content
 * runs under the bar, the body gets a nonzero LocalBarInset so it can leave room.
 */
package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.ui.LocalBarInset
import java.awt.Frame

internal class MainLayoutTopContent(
    private val full: Boolean,
    private val overTop: Boolean,
    private val ownTitle: Boolean,
    private val app: DesktopApp,
    private val searchFocus: FocusRequester,
    private val runsUnder: Boolean,
    private val placeState: MutableState<Place>,
    private val queryState: MutableState<String>,
    private val window: Frame,
    private val messages: State<List<Event>>,
    private val dmMessages: State<Map<String, List<Event>>>,
    private val deleted: State<Set<String>>,
    private val panelState: MutableState<Panel?>,
    private val viewingState: MutableState<String?>,
    private val hiddenDms: State<Map<String, Long>>,
    private val officeFull: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(glassSource: BoxScope) {
        Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
            // The top bar is only shown when none of these modes is active.
            if (!full && !overTop && !ownTitle) {
                // Reading the state values here makes this block recompose when place or query
                // change.
                val place = placeState.value
                val query = queryState.value
                // Unkeyed remember keeps one lambda across recompositions; it only writes
                // queryState, so it needs no keys.
                TopBar(app, place, query, remember { { newQuery ->
                    queryState.value = newQuery
                } }, searchFocus)
            }
            // Banners stay visible in full and ownTitle modes; only overTop removes them.
            if (!overTop) {
                UpdateBanner(app)
                ConnectionBanner(app)
            }
            val localBarInset = LocalBarInset
            // With runsUnder, a space of 48.dp and a gap of 8.dp, for example, would give a 40.dp
            // inset; otherwise the inset is zero.
            val barInset = if (runsUnder) TOP_BAR_SPACE - TOP_BAR_GAP else 0.dp
            // The inset applies only inside this provider, that is to MainLayoutBody and what it
            // composes.
            CompositionLocalProvider(localBarInset provides barInset) {
                MainLayoutBody(
                    app = app,
                    window = window,
                    messages = messages,
                    dmMessages = dmMessages,
                    full = full,
                    placeState = placeState,
                    deleted = deleted,
                    queryState = queryState,
                    panelState = panelState,
                    viewingState = viewingState,
                    hiddenDms = hiddenDms,
                    officeFull = officeFull
                )
            }
        }
    }

}
