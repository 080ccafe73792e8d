/*
 * Draws the message composer as a column. From top to bottom it shows optional banners for a
 * stopped turn, an edit in progress and a quoted message, then a strip of attachments, error and
 * status lines, and finally the input surface. The class gets all of its state from its caller and
 * renders it in one invoke pass. The banners' ✕ buttons write back to shared app and relay state,
 * and attachment removal writes to the pending flow. Text entry itself goes to ComposerInput,
 * which receives most of the same state objects, so changes made on either side reach the other.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.DeletedTurns
import com.syvilix.buzzassistant.KageDispatch
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.plain
import com.syvilix.buzzassistant.ui.LocalUiStyle
import com.syvilix.buzzassistant.ui.glassPane
import com.syvilix.buzzassistant.zhEn

import java.awt.Frame

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal class ComposerBody(private val threadRoot: Event?, private val dm: String?, private val app: DesktopApp, private val scheme: ColorScheme, private val editing: Event?, private val quoting: Event?, private val files: State<List<Attachment>>, private val pending: MutableStateFlow<List<Attachment>>, private val confirming: Int, private val error: MutableState<String?>, private val voice: DesktopVoice, private val scope: CoroutineScope, private val onSent: () -> Unit, private val team: Boolean, private val sending: MutableState<Boolean>, private val partner: String?, private val focus: FocusRequester, private val matches: List<String>, private val sel: MutableState<Int>, private val text: MutableState<TextFieldValue>, private val draftKey: String, private val mention: MatchResult?, private val mentionClosed: MutableState<String?>, private val window: Frame?, private val picking: MutableState<Boolean>) {
  @Composable
  operator fun invoke(boxScope: BoxWithConstraintsScope) {
    // The 620dp cutoff is only passed on to ComposerInput, so a 700dp box gives wide = true and a
    // 600dp box gives false.
    val wide = boxScope.maxWidth > 620.dp
    // Chat the composer posts to: the thread's group tag, else the DM, else the default channel.
    val chat = threadRoot?.tag("h")?.getOrNull(1) ?: dm ?: Config.CHANNEL
    // Collecting as state makes the composer recompose whenever the relay replaces its map of
    // stopped notes, which is keyed by chat.
    val stoppedNotes by app.relay.stoppedNotes.collectAsState()
    // A null entry means this chat has no stopped note, so the banner below is skipped.
    val stopped = stoppedNotes[chat]
    Column(modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 14.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
      if (stopped != null) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)).background(scheme.tertiaryContainer).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          // Resolves the stopped agent to a display name and passes it, with the remaining count
          // in stopped.left, to DeletedTurns.note for the banner text.
          Text(text = "🗑 " + DeletedTurns.note(app.name(stopped.agent), stopped.left), modifier = Modifier.weight(1f), color = scheme.onTertiaryContainer, fontSize = 12.sp)
          Text(text = "✕", modifier = Modifier.clickable {
            // Dismissing clears the note only for this chat, not for other chats.
            app.relay.dismissStoppedNote(chat)
          }.padding(4.dp), fontSize = 12.sp)
        }
      }
      // The editing field is a fixed constructor value, so clearing app.editing removes this
      // banner only after the caller supplies the cleared value again.
      if (editing != null) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)).background(scheme.tertiaryContainer).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          Text(text = zhEn("✏️ 正在编辑你的消息：改好按 Enter，会直接改掉原来那条（助理会当成修改）", "✏️ Editing your message: press Enter when done and it replaces the original (assistants treat it as an edit)"), modifier = Modifier.weight(1f), color = scheme.onTertiaryContainer, fontSize = 12.sp)
          Text(text = "✕", modifier = Modifier.clickable {
            app.editing.value = null
          }.padding(4.dp), fontSize = 12.sp)
        }
      }
      quoting?.let { quoting ->
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(8.dp)).background(scheme.surfaceContainerHigh).padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
          // The sender comes from present(app, quoting), the same source as the preview body on
          // the next line.
          Text(text = zhEn("↩ 引用 " + present(app, quoting).sender + "：", "↩ Quoting " + present(app, quoting).sender + ":"), color = scheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
          // Newlines become spaces so the preview fits the single ellipsized line.
          Text(text = plain(present(app, quoting).body).replace('\n', ' '), modifier = Modifier.weight(1f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
          Text(text = "✕", modifier = Modifier.clickable {
            // This clears the shared quote state. As with editing, the banner depends on the fixed
            // quoting field.
            app.quoting.value = null
          }.padding(4.dp), fontSize = 12.sp)
        }
      }
      // The strip reads the files state, but removal writes to pending, so the two must be linked
      // by the caller for the strip to update.
      if (!files.value.isEmpty()) {
        LazyRow(modifier = Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          lazyRowContent(files, app, pending, this)
        }
      }
      // The error stays visible until some code sets error back to null. This body never clears
      // it.
      error.value?.let {
        Text(text = "❌ " + it, modifier = Modifier.padding(bottom = 6.dp), color = scheme.error, fontSize = 12.sp)
      }
      val setting by KageDispatch.setting.collectAsState()
      val channelMembers by app.relay.channelMembers.collectAsState()
      val relayMembers by app.relay.members.collectAsState()
      // Re-evaluated whenever dispatch settings or membership change.
      val chiefMissing = remember(setting, channelMembers, relayMembers, dm) {
        // chiefMissingIn is not observed by itself, which is why the remember keys above drive
        // when it reruns. It checks the DM, or the default channel when there is no DM.
        app.relay.chiefMissingIn(dm ?: Config.CHANNEL)
      }
      if (chiefMissing) {
        Text(text = KageDispatch.missingNote(), modifier = Modifier.padding(bottom = 6.dp), color = scheme.onSurfaceVariant, fontSize = 12.sp)
      }
      if (confirming > 0) {
        // With confirming = 2, the English text reads "⏳ 2 confirming: " followed by Confirm.NOTE.
        // At 0 the line is hidden.
        Text(text = zhEn("⏳ " + confirming + " 条在确认：" + Confirm.NOTE, "⏳ " + confirming + " confirming: " + Confirm.NOTE), modifier = Modifier.padding(bottom = 6.dp), color = scheme.tertiary, fontSize = 12.sp)
      }
      val ui = LocalUiStyle.current
      val glass = ui.glass
      // In glass mode the Surface is transparent so the glassPane effect shows through. Otherwise
      // it gets a solid container colour and a half-alpha outline.
      val background = (if (glass) Color.Transparent else scheme.surfaceContainer)
      // The shape radius matches the pane or border radius below, so the Surface clips along the
      // same corners that are drawn.
      val shape = RoundedCornerShape(if (glass) 22.dp else 10.dp)
      Surface(modifier = Modifier.fillMaxWidth().then(if (glass) {
        Modifier.glassPane(22.dp)
      } else {
        Modifier.border(1.dp, scheme.outline.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
      }), shape = shape, color = background) {
        // Builds a ComposerInput and invokes it at once inside the Surface. The argument order
        // must match its constructor.
        ComposerInput(voice, pending, scope, app, threadRoot, dm, onSent, team, wide, error, sending, partner, scheme, focus, matches, sel, text, draftKey, mention, editing, files, quoting, mentionClosed, window, picking)()
      }
    }
  }

  /**
   * Takes the LazyListScope explicitly because it is called from inside the LazyRow builder. Items
   * are keyed by absolute path, so two pending files with the same path would give duplicate keys,
   * which LazyRow does not allow.
   */
  private fun lazyRowContent(files: State<List<Attachment>>, app: DesktopApp, pending: MutableStateFlow<List<Attachment>>, lazyRow: LazyListScope) {
    lazyRow.items(items = files.value, key = { attachmentKey(it) }) { att ->
      Box(modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceContainer), contentAlignment = Alignment.Center) {
        // Box stacks its children, so for videos the file name is drawn over the thumbnail.
        if (att.mime.startsWith("video/")) VideoThumb(att.file, Modifier.size(72.dp))
        Text(text = att.file.name, modifier = Modifier.padding(horizontal = 6.dp), fontSize = 11.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Text(text = "✕", modifier = Modifier.align(Alignment.TopEnd).clickable {
          // Kotlin's list minus removes only the first element equal to att and assigns a new
          // list, so collectors of pending see the change.
          pending.value = pending.value - att
        }.background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)).padding(2.dp), fontSize = 11.sp)
      }
    }
  }

  companion object {
    /**
     * Absolute path keeps a tile's identity stable when other attachments are removed.
     */
    private fun attachmentKey(it: Attachment): String {
      return it.file.absolutePath
    }
  }
}
