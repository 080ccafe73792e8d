/*
 * Renders a chat pane's message composer as a Compose column. The upper part is either the voice
 * recording bar or a text field with a placeholder hint and an @-mention dropdown. Below it sits a
 * tool row that ends in a send button. The caller owns all the mutable state (text, sel, sending,
 * error, picking, mentionClosed) and passes it in, so this class only reads and writes it. Text
 * edits go through setComposerText with draftKey. Keys go to ComposerKeyHandler, and sends go to
 * composeSend, or to sendVoice while recording.
 */
package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.ui.PhrasesDialog
import com.syvilix.buzzassistant.zhEn

import java.awt.Frame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.text.MatchResult

/** The composer content: recording bar or text field, tool row with attach, record, mention, quick replies, optional team target, hints and send button. */
internal class ComposerInput(
    private val voice: DesktopVoice,
    private val pending: MutableStateFlow<List<Attachment>>,
    private val scope: CoroutineScope,
    private val app: DesktopApp,
    private val threadRoot: Event?,
    private val dm: String?,
    private val onSent: () -> Unit,
    private val team: Boolean,
    private val wide: Boolean,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val partner: String?,
    private val scheme: ColorScheme,
    private val focus: FocusRequester,
    private val matches: List<String>,
    private val sel: MutableState<Int>,
    private val text: MutableState<TextFieldValue>,
    private val draftKey: String,
    private val mention: MatchResult?,
    private val editing: Event?,
    private val files: State<List<Attachment>>,
    private val quoting: Event?,
    private val mentionClosed: MutableState<String?>,
    private val window: Frame?,
    private val picking: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance is drawn by calling it like a function: ComposerInput(...)().
     * compact is true only in team mode on a narrow pane. It shrinks the tool buttons and lets the
     * team target take the leftover width in place of the spacer.
     */
    @Composable operator fun invoke() {
            val compact = team && !wide
            Column {
                // While recording, the input collapses into the recording bar.
                if (voice.recording) {
                    // Cancel calls voice.stop(false). Send hands the clip to sendVoice with the
                    // same threadRoot and dm that a typed message would use, along with sending
                    // and error so progress and failures show in the same places.
                    RecordingBar(voice, onCancel = { voice.stop(false) }, onSend = { sendVoice(voice, pending, scope, error, sending, app, threadRoot, dm, onSent) })
                } else {
                // placeholder hint, the text field and the @-mention picker.
                Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                    // The hint is drawn only while the field is empty. It comes before the text
                    // field in a TopStart Box, so both start at the same corner and the hint acts
                    // as a placeholder beneath the caret.
                    if (text.value.text.isEmpty()) {
                        // Read as state, so the hint follows the partner's new name.
                        app.relay.profiles.collectAsState().value
                        // A channel name is looked up only for a dm; in a group channel dm is
                        // null, so channel stays null. This reads the flow's current value once
                        // and does not subscribe to it.
                        val channel =
                            if (dm == null) null else app.relay.channels.value[dm]
                        // composerHint receives whether this is a thread reply, the dm, the
                        // channel name and the partner's display name, or null when there is no
                        // partner.
                        Text(
                            composerHint(threadRoot != null, dm, channel, partner?.let { app.displayName(it) }),
                            color = scheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            maxLines = 1,
                        )
                    }
                    // Every edit passes through setComposerText with draftKey, not a plain
                    // assignment, so the stored draft changes along with the field. The field
                    // grows from 22dp and stops growing at 220dp. onPreviewKeyEvent lets
                    // ComposerKeyHandler see a key before the field inserts it, for example Enter,
                    // which the hint text says sends.
                    BasicTextField(
                        value = text.value,
                        onValueChange = { setComposerText(app, draftKey, text, it) },
                        modifier =
                            Modifier.fillMaxWidth().heightIn(min = 22.dp, max = 220.dp).focusRequester(focus).onPreviewKeyEvent(ComposerKeyHandler(matches, app, mention, sel, text, draftKey, mentionClosed, editing, quoting, scope, sending, error, files, threadRoot, dm, pending, onSent)),
                        textStyle = TextStyle(color = scheme.onSurface, fontSize = 14.sp, lineHeight = 21.sp),
                        cursorBrush = SolidColor(scheme.primary),
                    )
                    // The menu opens whenever matches is non-empty. onDismissRequest does nothing,
                    // so the menu closes only when matches becomes empty. focusable = false keeps
                    // keyboard focus in the text field so typing goes on filtering.
                    DropdownMenu(
                        expanded = !matches.isEmpty(),
                        onDismissRequest = {},
                        properties = PopupProperties(focusable = false),
                    ) {
                        // Clicking a handle commits it through commit, resets sel to 0 for the
                        // next lookup and returns focus to the field.
                        matches.forEachIndexed { i, h ->
                            DropdownMenuItem(text = {
                                Text("@$h", color = scheme.onSurfaceVariant, fontSize = 12.sp)
                            }, onClick = {
                                commit(text, app, draftKey, h)
                                sel.value = 0
                                focus.requestFocus()
                            })
                        }
                    }
                }
                }
                // tool row: small pill buttons
                Row(
                    Modifier.fillMaxWidth().padding(start = 6.dp, end = 8.dp, bottom = 6.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    // Opens the native picker with NativeFiles.ALL. Whatever is picked is added to
                    // pending through addFiles.
                    ToolButton(zhEn("📎 附件", "📎 Attach"), compact = compact) {
                        NativeFiles.pick(window, zhEn("选要发送的文件", "Choose files to send"), NativeFiles.ALL, true) { addFiles(pending, it) }
                    }
                    // Recording is not offered while an existing message is being edited or while
                    // a recording is already running.
                    if (editing == null && !voice.recording)
                        ToolButton(zhEn("🎤 录音", "🎤 Record"), compact = compact) { startVoice(voice, sending, error) }
                    // group channel: typing "@" pops the member picker below.
                    if (dm == null) {
                        // Shown only in group channels, where dm is null. It inserts "@" at the
                        // caret, which begins a mention lookup just as typing it would.
                        ToolButton(zhEn("@ 提到", "@ Mention"), compact = compact) {
                            insert(text, app, draftKey, focus, "@")
                        }
                    }
                    // curated canned replies — picking one drops it into the box.
                    Box {
                        // Both flags are remembered locally in this Box. phrasesMenu controls the
                        // dropdown and editPhrases controls the editor dialog.
                        val phrasesMenu = remember { mutableStateOf(false) }
                        val editPhrases = remember { mutableStateOf(false) }
                        // Collected as state, so saving through app.setPhrases redraws the menu
                        // with the new list.
                        val phrases by app.phrases.collectAsState()
                        ToolButton(zhEn("⚡ 常用语", "⚡ Quick replies"), compact = compact) { phrasesMenu.value = true }
                        DropdownMenu(phrasesMenu.value, { phrasesMenu.value = false }) {
                            phrases.forEach { p ->
                                DropdownMenuItem({ Text(p, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp) }, {
                                    // Drop the phrase into the box ready to send (or tweak).
                                    commit(text, app, draftKey, p)
                                    focus.requestFocus()
                                    // Closes the menu after the phrase is committed and focus is
                                    // back in the field.
                                    phrasesMenu.value = false
                                })
                            }
                            // The edit entry appears only when at least one phrase exists. With an
                            // empty list the menu has no items at all.
                            if (phrases.isNotEmpty())
                                DropdownMenuItem({ Text(zhEn("编辑常用语…", "Edit quick replies…"), fontSize = 12.sp, color = scheme.onSurfaceVariant) }, {
                                    editPhrases.value = true; phrasesMenu.value = false
                                })
                        }
                        if (editPhrases.value)
                            // The dialog gets the current list, a save callback that calls
                            // app.setPhrases, and a close callback that clears editPhrases.
                            PhrasesDialog(phrases, { app.setPhrases(it) }, { editPhrases.value = false })
                    }
                    // team mode: who to address this reply to.
                    if (team) Box(modifier = if (compact) Modifier.weight(1f) else Modifier) {
                        // The label shows the partner's display name, or "anyone" (不指定) when
                        // partner is null. picking is owned by the caller.
                        ToolButton(zhEn("发给：" + (partner?.let { app.displayName(it) } ?: "不指定") + " ▾", "To: " + (partner?.let { app.displayName(it) } ?: "anyone") + " ▾")) { picking.value = true }
                        DropdownMenu(picking.value, { picking.value = false }) {
                            // Collected inside the menu content, so the channels are only observed
                            // while the menu is composed.
                            val channels = app.relay.channels.collectAsState().value
                            channels.forEach { (p, channel) ->
                                DropdownMenuItem({
                                    Text("📣 $channel", fontSize = 13.sp)
                                }, {
                                    // Choosing a channel opens it with app.open and closes the
                                    // menu.
                                    app.open(p)
                                    picking.value = false
                                })
                            }
                        }
                    }
                    // push Send all the way to the right across the whole pane
                    if (!compact) Spacer(Modifier.weight(1f))
                    // The keyboard hint is shown only on wide panes.
                    if (wide)
                        Text(
                            zhEn("Enter 发送 · Shift+Enter 换行", "Enter to send · Shift+Enter for new line"),
                            color = scheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    Spacer(Modifier.width(10.dp))
                    // Send is enabled when there is non-blank text or at least one attached file,
                    // and nothing is being sent already. For example, "   " with no files leaves
                    // it disabled, while "   " with one file enables it. The sending check blocks
                    // a second click while composeSend is running.
                    Button(
                        onClick = { composeSend(editing, quoting, scope, sending, error, app, text, files, threadRoot, dm, pending, onSent, draftKey) },
                        enabled =
                            (text.value.text.isNotBlank() || files.value.isNotEmpty()) && !sending.value,
                    ) {
                        // While sending, a spinner takes the icon's place.
                        if (sending.value) {
                            CircularProgressIndicator(
                                Modifier.size(18.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // contentDescription is null, so the icon has no accessibility label
                            // of its own.
                            Icon(
                                Icons.AutoMirrored.Filled.Send,
                                null,
                                Modifier.width(18.dp).height(18.dp),
                            )
                        }
                    }
                }
            }
        }

}
