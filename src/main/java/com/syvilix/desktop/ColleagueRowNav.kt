package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.unreadMentions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One colleague row in the sidebar; clicking it opens the 1:1 with that colleague. */
@Composable
internal fun ColleagueRowNav(
    app: DesktopApp,
    pk: String,
    dmId: String?,
    place: Place,
    scope: CoroutineScope,
    onPick: (Place) -> Unit,
    seen: State<Map<String, Long>>,
    dmMessages: State<Map<String, List<Event>>>,
) {
    // Read as state, so the name follows a profile that arrives after the row was drawn.
    app.relay.profiles.collectAsState().value
    val deleted by app.relay.deleted.collectAsState()
    val name = app.displayName(pk)
    // With no about text this adds nothing, so the label is just the name.
    val about = app.aboutOf(pk)?.let { " · $it" }.orEmpty()
    NavRow(
        badge = null,
        label = "$name$about",
        selected = dmId != null && place == Place.Dm(dmId),
        // seen is read so the unread count recomposes when it changes
        unread = dmId?.let { id -> seen.value; app.unreadIn(id, dmMessages.value[id].orEmpty()) } ?: 0,
        pk = pk,
        mentions = dmId?.let { id -> unreadMentions(dmMessages.value[id].orEmpty(), seen.value[id], setOf(app.keys.pubkeyHex), deleted) } ?: 0,
    ) {
        // The click handler is not suspending, so the work runs in scope; startChatWithNote may
        // suspend before a DM id exists.
        scope.launch {
            // An existing 1:1 opens directly; otherwise navigation happens only if a new chat id
            // comes back non-null.
            if (dmId != null) onPick(Place.Dm(dmId))
            else app.startChatWithNote(pk)?.also { onPick(Place.Dm(it)) }
        }
    }
}
