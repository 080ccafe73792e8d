/*
 * Restores a draft handed back for this composer key. Unless the field already contains its text,
 * the draft is merged in with the cursor placed at the end. Its error is then shown and the entry
 * is removed from app.returnedDrafts.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.syvilix.buzzassistant.nostr.Event

suspend fun composeDraftEffect(
    draftKey: String,
    editing: Event?,
    app: DesktopApp,
    returned: State<Map<String, ReturnedDraft>>,
    sending: MutableState<Boolean>,
    text: MutableState<TextFieldValue>,
    error: MutableState<String?>
) {
    val returning = returned.value[draftKey] ?: return
    // While a send is running or an event is being edited, the entry is left in place, so a later
    // run can still apply it.
    if (sending.value || editing != null) return
    if (!text.value.text.contains(returning.text)) {
        val merged = Confirm.mergeDraft(returning.text, text.value.text)
        setComposerText(app, draftKey, text, TextFieldValue(merged, selection = TextRange(merged.length)))
    }
    error.value = returning.error
    app.returnedDrafts.value = app.returnedDrafts.value - draftKey
}
