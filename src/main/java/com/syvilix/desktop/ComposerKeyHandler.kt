/*
 * Handles key presses in the composer. While mention matches are listed, the arrow keys, Enter,
 * Tab and Escape drive the suggestion list. Otherwise Enter sends, Shift+Enter inserts a line
 * break, and Ctrl+V pastes attachments or an image address. Returning true consumes the key.
 */
package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.syvilix.buzzassistant.nostr.Event

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class ComposerKeyHandler(
    private val matches: List<String>,
    private val app: DesktopApp,
    private val mention: MatchResult?,
    private val sel: MutableState<Int>,
    private val text: MutableState<TextFieldValue>,
    private val draftKey: String,
    private val mentionClosed: MutableState<String?>,
    private val editing: Event?,
    private val quoting: Event?,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val files: State<List<Attachment>>,
    private val threadRoot: Event?,
    private val dm: String?,
    private val pending: MutableStateFlow<List<Attachment>>,
    private val onSent: () -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Key-up events return false, so each press is acted on only once.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            matches.isNotEmpty() && e.key == Key.DirectionDown -> {
                // The index wraps around: with 3 matches, sel 2 goes to 0.
                sel.value = (sel.value + 1) % matches.size
                true
            }

            matches.isNotEmpty() && e.key == Key.DirectionUp -> {
                // Adding matches.size keeps the value non-negative before the modulo: sel 0 with 3
                // matches gives (0 - 1 + 3) % 3 = 2.
                sel.value = (sel.value - 1 + matches.size) % matches.size
                true
            }

            matches.isNotEmpty() && (e.key == Key.Enter || e.key == Key.Tab) -> {
                // coerceIn keeps the index inside the list if sel points past a shorter match
                // list. A null from pickMention leaves the text unchanged.
                pickMention(text.value, matches[sel.value.coerceIn(0, matches.lastIndex)], app)
                    ?.let { setComposerText(app, draftKey, text, it) }
                true
            }

            matches.isNotEmpty() && e.key == Key.Escape -> {
                // Stores the matched mention text, or null when there is no mention.
                mentionClosed.value = mention?.value
                true
            }

            // This branch sits above plain Enter because the when takes the first branch that
            // matches.
            e.key == Key.Enter && e.isShiftPressed -> {
                setComposerText(app, draftKey, text, newLineAt(text.value))
                true
            }

            e.key == Key.Enter -> {
                composeSend(
                    editing, quoting, scope, sending, error, app, text,
                    files, threadRoot, dm, pending, onSent, draftKey
                )
                true
            }

            // The result of pasteAttachments decides whether the paste is consumed.
            // Else a copied web address is taken as a picture's address (ImageUrl).
            e.key == Key.V && e.isCtrlPressed -> pasteAttachments(pending) || pasteImageUrl(app, scope, pending, error, text, draftKey)
            else -> false
        }
    }
}
