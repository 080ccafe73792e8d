/*
 * Switches the composer between the user's own draft and the text of an event being edited.
 * Entering edit mode saves the draft in beforeEdit. Leaving it puts that draft back and stores it
 * in prefs.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.syvilix.buzzassistant.Edits
import com.syvilix.buzzassistant.nostr.Event

suspend fun composeEditEffect(
    editing: Event?,
    app: DesktopApp,
    draftKey: String,
    beforeEdit: MutableState<TextFieldValue?>,
    text: MutableState<TextFieldValue>,
    focus: FocusRequester
) {
    if (editing == null) {
        beforeEdit.value?.let { saved ->
            text.value = saved
            app.prefs.put(draftKey, saved.text.takeIf { it.isNotBlank() })
        }
        beforeEdit.value = null
    } else {
        // The draft is saved only once, so moving from one edited event to another keeps the first
        // draft.
        if (beforeEdit.value == null) beforeEdit.value = text.value
        val body = app.disguise(Edits.ownText(editing.content))
        text.value = TextFieldValue(body, selection = TextRange(body.length))
        runCatching { focus.requestFocus() }
    }
}
