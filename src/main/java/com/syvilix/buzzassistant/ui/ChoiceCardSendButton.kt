/*
 * Draws the choice card's send icon button, which is enabled only while ready is true. A tap calls
 * ChoiceCardSubmit with the topic, questions, picks, typed text, coroutine scope and onSend
 * callback, plus the confirm, sent and redo states it receives. The icon is drawn by
 * ChoiceCardSendButtonIcon from ready and the color scheme.
 */
package com.syvilix.buzzassistant.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.CoroutineScope

internal class ChoiceCardSendButton(
    private val ready: Boolean,
    private val oneTap: Boolean,
    private val topic: String,
    private val questions: List<Choices.Question>,
    private val picks: SnapshotStateMap<Int, Choices.Pick>,
    private val typing: SnapshotStateMap<Int, String>,
    private val scope: CoroutineScope,
    private val onSend: suspend (String) -> Boolean,
    private val confirm: MutableState<Boolean>,
    private val sent: MutableState<String?>,
    private val redo: MutableState<Boolean>,
    private val scheme: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered and rebuilt only when a listed key changes; confirm, sent
        // and redo are not keys, so it keeps the state objects passed when its keys last changed.
        IconButton(
            onClick = remember(ready, oneTap, topic, questions, picks, typing, scope, onSend) {
                { ChoiceCardSubmit(ready, oneTap, confirm, topic, questions, picks, typing, scope, sent, redo, onSend) }
            },
            modifier = Modifier.semantics(mergeDescendants = false) {
                contentDescription = zhEn("送出", "Send")
            },
            enabled = ready,
            content = { ChoiceCardSendButtonIcon(ready, scheme) },
        )
    }
}
