package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.ImageUrl
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import javax.imageio.ImageIO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The "@partial" just before the cursor, the part the mention picker completes. */
internal val MENTION_AT_CURSOR = Regex("@([^\\s@]*)$")

/** Sets the box and keeps it as this chat's draft; a blank box clears the draft. */
internal fun setComposerText(app: DesktopApp, draftKey: String, text: MutableState<TextFieldValue>, v: TextFieldValue) {
    text.value = v
    app.prefs.put(draftKey, v.text.takeIf { it.isNotBlank() })
}

/** The text with the "@partial" before the cursor replaced by "@handle ", or null when no mention is being typed. */
@Suppress("UNUSED_PARAMETER")
internal fun pickMention(tfv: TextFieldValue, handle: String, app: DesktopApp): TextFieldValue? {
    val cursor = tfv.selection.start
    // The pattern ends at $ and is matched only against the text before the cursor, so only the
    // "@word" touching the cursor counts. "hi @an|dy" matches "@an" at 3..5.
    val m = MENTION_AT_CURSOR.find(tfv.text.substring(0, cursor)) ?: return null
    val put = "@$handle "
    // The text after the cursor is kept. With "hi @an|dy" and handle "Anna" the result is "hi
    // @Anna dy", with the cursor at 3 + 6 = 9.
    val out = tfv.text.substring(0, m.range.first) + put + tfv.text.substring(cursor)
    return TextFieldValue(out, TextRange(m.range.first + put.length))
}

/** [s] typed at the cursor, replacing any selection. */
internal fun insertAt(tfv: TextFieldValue, s: String): TextFieldValue {
    // min and max also cover a selection made backwards. "abcd" with 1..3 selected and s = "X"
    // gives "aXd", with the cursor at 2.
    val out = tfv.text.substring(0, tfv.selection.min) + s + tfv.text.substring(tfv.selection.max)
    return TextFieldValue(out, TextRange(tfv.selection.min + s.length))
}

/** Shift+Enter: a line break at the cursor instead of a send. */
internal fun newLineAt(tfv: TextFieldValue): TextFieldValue = insertAt(tfv, "\n")

/** A picked mention replaces the "@partial" being typed; a phrase goes in at the cursor. */
internal fun commit(text: MutableState<TextFieldValue>, app: DesktopApp, draftKey: String, insert: String) {
    setComposerText(app, draftKey, text, pickMention(text.value, insert, app) ?: insertAt(text.value, insert))
}

internal fun insert(text: MutableState<TextFieldValue>, app: DesktopApp, draftKey: String, focus: FocusRequester, s: String) {
    setComposerText(app, draftKey, text, insertAt(text.value, s))
    // requestFocus throws when the requester is not attached to a shown field. The text change
    // above is kept even then.
    runCatching { focus.requestFocus() }
}

/** The placeholder of an empty box: where the words will go. */
internal fun composerHint(isThread: Boolean, dm: String?, channel: String?, partnerName: String?): String = when {
    // Order matters: a thread wins over a channel, and a channel wins over a DM.
    isThread -> zhEn("回复这个 thread…", "Reply in this thread…")
    channel != null -> zhEn("发到 #$channel…", "Message #$channel…")
    dm != null && partnerName != null -> zhEn("发给 $partnerName…", "Message $partnerName…")
    partnerName != null -> zhEn("跟 $partnerName 说…", "Say something to $partnerName…")
    else -> zhEn("输入消息…", "Type a message…")
}

/** Files join the pending attachments (a file already there is not added twice). */
internal fun addFiles(pending: MutableStateFlow<List<Attachment>>, files: List<File>) {
    // Paths are compared the same way as the LazyRow key in ComposerBody, so a file already
    // pending never gets a second, equal key.
    val have = pending.value.map { it.file.absolutePath }.toSet()
    // isFile drops folders and paths that no longer exist.
    pending.value = pending.value + files.filter { it.isFile && it.absolutePath !in have }.map { Attachment(it, mimeOf(it)) }
}

/**
 * Ctrl+V: copied files, or a copied picture saved under "pasted", become attachments. Returns
 * false when the clipboard holds neither, so the text field pastes text as usual.
 */
internal fun pasteAttachments(pending: MutableStateFlow<List<Attachment>>): Boolean = try {
    val cb = Toolkit.getDefaultToolkit().systemClipboard
    when {
        cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
            val files = (cb.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>()
            addFiles(pending, files)
            // A file list with no File in it returns false, so text pasting goes ahead. Files that
            // were all already pending still return true.
            files.isNotEmpty()
        }
        cb.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
            val img = cb.getData(DataFlavor.imageFlavor) as Image
            // The millisecond stamp keeps quick pastes from overwriting one another.
            val f = File(dataDir, "pasted/pasted_${System.currentTimeMillis()}.png")
            f.parentFile.mkdirs()
            ImageIO.write(Qr.toBuffered(img), "png", f)
            addFiles(pending, listOf(f))
            true
        }
        else -> false
    }
} catch (e: Exception) {
    ErrorLog.write("paste failed", e)
    false
}

/**
 * Ctrl+V of a web address: taken as a picture's address, fetched on IO into "pasted" and added to the pending
 * attachments. When it can't be (not a picture, over 15 MB, unreachable) the reason shows in the error line and the
 * address goes into the box as text after all. Returns false when the clipboard holds no such address.
 */
internal fun pasteImageUrl(
    app: DesktopApp, scope: CoroutineScope, pending: MutableStateFlow<List<Attachment>>, error: MutableState<String?>,
    text: MutableState<TextFieldValue>, draftKey: String,
): Boolean {
    // Clipboard that isn't text, or a null from ImageUrl.clean, returns false before anything is
    // launched.
    val url = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String }
        .getOrNull()?.let { ImageUrl.clean(it) } ?: return false
    scope.launch {
        val got = File(dataDir, "pasted/url_${System.currentTimeMillis()}")
        try {
            val f = withContext(Dispatchers.IO) {
                got.parentFile.mkdirs()
                ImageUrl.fetch(app.http, url, got)
                // Named by what the bytes are (as a fetched picture is), so it goes up as a picture.
                File("${got.path}.${app.pictureType(got) ?: "jpg"}").also { got.renameTo(it) }
            }
            addFiles(pending, listOf(f))
        } catch (e: Exception) {
            got.delete()   // a failed fetch can leave part of the file behind
            ErrorLog.write("image address paste failed", e)
            error.value = e.message
            // Goes in at the cursor as it stands when the fetch fails, which may differ from where
            // it was at paste time.
            setComposerText(app, draftKey, text, insertAt(text.value, url))
        }
    }
    // Returns true before the fetch ends, so the field does not also paste the address as text.
    return true
}

/**
 * Sends the box (text and pending files) to the thread, DM or channel. The box empties on
 * success and also while the relay is still confirming (the app keeps that draft and hands it
 * back if the relay refuses it); any other answer stays in the box with its error shown.
 */
internal fun composeSend(
    editing: Event?, quoting: Event?, scope: CoroutineScope, sending: MutableState<Boolean>,
    error: MutableState<String?>, app: DesktopApp, text: MutableState<TextFieldValue>,
    files: State<List<Attachment>>, threadRoot: Event?, dm: String?,
    pending: MutableStateFlow<List<Attachment>>, onSent: () -> Unit, draftKey: String,
) {
    val raw = text.value.text
    // Enter while a send is in flight, or with nothing in the box, does nothing.
    if (sending.value || raw.isBlank() && files.value.isEmpty()) return
    // The files taken at press time. Files added during the send stay pending, because only these
    // are removed afterwards.
    val sent = files.value
    sending.value = true
    error.value = null
    scope.launch {
        val r = try {
            app.send(raw, sent, threadRoot, dm)
        } catch (e: Exception) {
            ErrorLog.write("send failed", e)
            e.message ?: e.toString()
        } finally {
            // Runs before the result is looked at, so sending is cleared on a thrown error as
            // well.
            sending.value = false
        }
        if (r == null || r == Confirm.NOTE) {
            setComposerText(app, draftKey, text, TextFieldValue(""))
            pending.value = pending.value - sent.toSet()
            // editing and quoting are this box's filtered values, so an edit or quote belonging to
            // another box is left alone.
            if (editing != null) app.editing.value = null
            if (quoting != null) app.quoting.value = null
            onSent()
        } else {
            error.value = r
        }
    }
}

internal fun startVoice(voice: DesktopVoice, sending: MutableState<Boolean>, error: MutableState<String?>) {
    // No recording starts while a send is running. Whatever start returns becomes the error line,
    // and null clears it.
    if (sending.value) return
    error.value = voice.start()
}

/** Ends the recording and sends it (with the pending files) as a voice message. */
internal fun sendVoice(
    voice: DesktopVoice, pending: MutableStateFlow<List<Attachment>>, scope: CoroutineScope,
    error: MutableState<String?>, sending: MutableState<Boolean>, app: DesktopApp,
    threadRoot: Event?, dm: String?, onSent: () -> Unit,
) {
    // A null from stop, or a take with no file, sends nothing. A blocked take shows its reason and
    // sends nothing.
    val take = voice.stop(true) ?: return
    take.blocked?.let { error.value = it; return }
    val wav = take.file ?: return
    val with = pending.value
    sending.value = true
    error.value = null
    scope.launch {
        val failed = try {
            app.sendVoice(wav, with, threadRoot, dm)
        } catch (e: Exception) {
            ErrorLog.write("voice send failed", e)
            (e.message ?: e.toString()) to null
        } finally {
            sending.value = false
        }
        if (failed == null) {
            pending.value = pending.value - with.toSet()
            onSent()
        } else {
            // The clip that was made stays pending, so Send tries it again without recording anew.
            error.value = failed.first
            failed.second?.let { clip -> pending.value = pending.value + clip }
        }
    }
}

/** A small pill button of the composer's tool row. */
@Composable
internal fun ToolButton(label: String, compact: Boolean = false, onClick: () -> Unit) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.height(30.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = if (compact) 6.dp else 10.dp),
    ) {
        Text(label, fontSize = 12.sp, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** While recording: a level bar, the running time, cancel and send. */
@Composable
internal fun RecordingBar(voice: DesktopVoice, onCancel: () -> Unit, onSend: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    var level by remember { mutableFloatStateOf(0f) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Polls every 100 ms. Keyed on voice, so the loop stops when the bar leaves the screen or the
    // recorder changes.
    LaunchedEffect(voice) {
        while (true) {
            level = voice.level()
            now = System.currentTimeMillis()
            delay(100)
        }
    }
    // Never below zero, even if the clock reads earlier than startedAt. 125 s shows as "2:05".
    val secs = ((now - voice.startedAt) / 1000).coerceAtLeast(0)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFE53935)))
        Text(if (voice.full) zhEn("已满 30:00", "Full 30:00") else "%d:%02d".format(secs / 60, secs % 60), fontSize = 13.sp)
        Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(scheme.surfaceVariant)) {
            // The level is clamped because fillMaxWidth takes a fraction from 0 to 1.
            Box(Modifier.fillMaxWidth(level.coerceIn(0f, 1f)).height(6.dp).background(scheme.primary))
        }
        Text(zhEn("取消", "Cancel"), Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(6.dp),
            color = scheme.onSurfaceVariant, fontSize = 13.sp)
        Text(zhEn("发送", "Send"), Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onSend).padding(6.dp),
            color = scheme.primary, fontSize = 13.sp)
    }
}
