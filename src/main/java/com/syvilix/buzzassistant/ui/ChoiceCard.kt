package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.Choices.Pick
import com.syvilix.buzzassistant.zhEn

/**
 * The ❓ card under a question: when it was asked, one button per option (and 其他 with a field),
 * and the send arrow. A tap that makes the answer whole ([Choices.sendsAtOnce]) sends it at once.
 * Once answered the card shows the answer, with a way to change it; [void] (withdrawn) stands in
 * place of the buttons, and [proxies] tell of answers an assistant gave for the user.
 */
@Composable
fun ChoiceCard(
    questions: List<Choices.Question>, topic: String, asked: String, status: Choices.Status,
    void: String?, proxies: List<String>, onSend: suspend (String) -> Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Keyed by question number. State maps, so the chips redraw on each pick.
    val picks = remember { mutableStateMapOf<Int, Pick>() }
    // The typed text outlives picking a letter, so 其他 reopens with it.
    val typing = remember { mutableStateMapOf<Int, String>() }
    // Set by a first press that needs confirming; the next press sends.
    val confirm = remember { mutableStateOf(false) }
    // What this card sent, shown until the status carries the answer.
    val sent = remember { mutableStateOf<String?>(null) }
    // True after 改答, which brings the buttons back over an existing answer.
    val redo = remember { mutableStateOf(false) }
    // The question whose 其他 field is open; at most one at a time.
    val opened = remember { mutableStateOf<Int?>(null) }
    val focus = remember { FocusRequester() }
    // Once sent, the open 其他 field closes and the focus leaves it.
    LaunchedEffect(sent.value) { if (sent.value != null) ChoiceCardFocusEffect(focus, opened)() }
    // A local send takes precedence over the answer in the status.
    val answer = sent.value ?: status.answer?.content
    // What this window just sent counts as an answer, so a second send asks to confirm.
    val oneTap = status.oneTap && sent.value == null
    // Send is enabled only once the composed answer contains a line break.
    val ready = Choices.answer(topic, questions, picks).contains('\n')
    // A tap inside the card (its 其他 field too) stays in it rather than opening the message's thread.
    Column(Modifier.padding(top = 4.dp).widthIn(max = 480.dp).clip(RoundedCornerShape(8.dp))
        .background(scheme.surfaceContainerHigh).focusRequester(focus).focusable()
        .clickable(remember { MutableInteractionSource() }, null) {}.padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("❓ $asked", fontSize = 11.sp, color = scheme.onSurfaceVariant)
        proxies.forEach { Text(it, fontSize = 12.sp, color = scheme.primary) }
        when {
            // A withdrawn question replaces both the answer and the buttons.
            void != null -> Text(void, fontSize = 12.sp, color = scheme.onSurfaceVariant)
            answer != null && !redo.value -> Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(zhEn("✓ 已回答：", "✓ Answered: ") + Choices.summary(answer), fontSize = 12.sp, color = scheme.primary)
                ReplyChip(zhEn("改答", "Change"), false) { redo.value = true }
            }
            else -> {
                questions.forEach { q ->
                    Text("${q.no}. ${q.text}", fontSize = 13.sp, color = scheme.onSurface)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        q.options.forEach { o ->
                            val now = picks[q.no]
                            // On for a single pick of this letter, or when the letter is in a
                            // multi pick.
                            ReplyChip("${o.letter}. ${o.text}", now == Pick.Letter(o.letter) || now is Pick.Many && o.letter in now.letters) {
                                // 可多选 toggles the letter; a single choice replaces the pick.
                                val p = if (!q.multi) Pick.Letter(o.letter)
                                    else ((now as? Pick.Many)?.letters.orEmpty()).let { Pick.Many(if (o.letter in it) it - o.letter else it + o.letter) }
                                picks[q.no] = p
                                // Tapping an option closes any open 其他 field.
                                opened.value = null
                                // An option sends on tap only when the pick completes the answer;
                                // otherwise the arrow sends it.
                                if (Choices.sendsAtOnce(questions, p))
                                    ChoiceCardSubmit(true, oneTap, confirm, topic, questions, picks, typing, scope, sent, redo, onSend)
                            }
                        }
                        ReplyChip(zhEn("其他", "Other"), picks[q.no] is Pick.Other) {
                            // Picking 其他 keeps whatever was typed before.
                            picks[q.no] = Pick.Other(typing[q.no].orEmpty())
                            opened.value = q.no
                        }
                    }
                    // Each keystroke updates both the stored text and the pick.
                    if (opened.value == q.no) BasicTextField(typing[q.no].orEmpty(), { typing[q.no] = it; picks[q.no] = Pick.Other(it) },
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(scheme.surface).padding(8.dp),
                        singleLine = true, textStyle = TextStyle(color = scheme.onSurface, fontSize = 13.sp),
                        cursorBrush = SolidColor(scheme.primary))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Answered before, stale, or asked again: the first press only asks to confirm.
                    if (confirm.value) Text(zhEn("再按一次送出：", "Press again to send: ") +
                        picks.entries.sortedWith(ChoiceCardPickOrder()).joinToString(zhEn("、", ", ")) { (no, p) -> Choices.pickLabel(no, label(p)) },
                        Modifier.weight(1f), fontSize = 12.sp, color = scheme.onSurfaceVariant)
                    else Spacer(Modifier.weight(1f))
                    // ChoiceCardSendButton returns what is drawn, and the trailing () calls it
                    // here.
                    ChoiceCardSendButton(ready, oneTap, topic, questions, picks, typing, scope, onSend, confirm, sent, redo, scheme)()
                }
            }
        }
    }
}

/** A pick as Choices.pickLabel writes it: "A", "A、B", 其他 or 忽略不回复. */
private fun label(p: Pick): String = when (p) {
    is Pick.Letter -> p.letter.toString()
    is Pick.Many -> p.letters.sorted().joinToString("、")
    is Pick.Other -> "其他"
    // Ignore is written as Choices.IGNORE, the same text that pickLabel writes.
    Pick.Ignore -> Choices.IGNORE
}

/** A one-tap reply button: a card's option, or a message's quick reply; [on] marks it picked. */
@Composable
internal fun ReplyChip(label: String, on: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // When picked, the fill and border take the primary color and the text turns onPrimary.
    Text(label, Modifier.clip(RoundedCornerShape(6.dp)).background(if (on) scheme.primary else scheme.surface)
        .border(1.dp, if (on) scheme.primary else scheme.outlineVariant, RoundedCornerShape(6.dp))
        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (on) scheme.onPrimary else scheme.onSurface, fontSize = 13.sp)
}
