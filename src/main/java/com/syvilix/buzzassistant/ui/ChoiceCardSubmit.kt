package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.ErrorLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends the card's answer. When the ask is no longer one tap away ([oneTap] false: answered
 * before, stale, or the asker wrote again), the first press only asks to confirm.
 */
internal fun ChoiceCardSubmit(
    ready: Boolean,
    oneTap: Boolean,
    confirm: MutableState<Boolean>,
    topic: String,
    questions: List<Choices.Question>,
    picks: Map<Int, Choices.Pick>,
    typing: Map<Int, String>,
    scope: CoroutineScope,
    sent: MutableState<String?>,
    redo: MutableState<Boolean>,
    onSend: suspend (String) -> Boolean,
) {
    if (!ready) return
    // When a confirm is needed, sending takes two presses: the first only arms confirm and
    // returns, the second sends.
    if (!oneTap && !confirm.value) { confirm.value = true; return }
    // Cleared before sending, so any later press that needs a confirm asks again.
    confirm.value = false
    // A 其他 pick carries what is typed in its field right now.
    val all = picks.mapValues { (no, p) -> if (p is Choices.Pick.Other) Choices.Pick.Other(typing[no] ?: p.text) else p }
    val text = Choices.answer(topic, questions, all)
    // On a failed send, sent and redo keep their old values, so the card stays unsent.
    scope.launch {
        if (onSend(text)) { sent.value = text; redo.value = false }
        else ErrorLog.write("choice card: answer not sent")
    }
}
