package com.syvilix.desktop

import androidx.compose.runtime.MutableState

import com.syvilix.buzzassistant.Pcs
import com.syvilix.buzzassistant.ui.addScheduleAsk

/** Sends a schedule ask for the selected PC into the DM with [pk];
 *  does nothing if the DM cannot be opened. **/
internal suspend fun sendScheduleAsk(app: DesktopApp, pk: String, words: String, pcState: MutableState<Pcs.Group>) {
    // A failed DM open returns silently; nothing is sent and no error reaches the caller.
    val dm = app.relay.openDm(listOf(pk)).getOrNull() ?: return
    val body = addScheduleAsk(app.displayName(pk), pcState.value.pc, words)
    app.send(body, emptyList(), null, dm)
}
