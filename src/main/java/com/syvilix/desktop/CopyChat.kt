package com.syvilix.desktop

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.selectionText
import com.syvilix.buzzassistant.shareText
import com.syvilix.buzzassistant.zhEn

/** "Copy chat": the chat's questions and the answers to them, as plain text on the clipboard. */
@Composable
internal fun CopyChatButton(app: DesktopApp, chat: String) {
    val clipboard = LocalClipboardManager.current
    TextButton(onClick = {
        val msgs = if (chat == Config.CHANNEL) app.relay.messages.value else app.relay.dmMessages.value[chat].orEmpty()
        clipboard.setText(AnnotatedString(shareText(msgs, app.keys.pubkeyHex)))
    }) { Text(zhEn("📋 复制对话", "📋 Copy chat"), fontSize = 13.sp) }
}

/** What Copy puts on the clipboard for [body] of [ev]: the picked messages together when [ev] is one of several picked. */
internal fun copyText(app: DesktopApp, ev: com.syvilix.buzzassistant.nostr.Event, body: String): String {
    val picked = app.picked.value
    // A single pick, or picks that leave out [ev], copy only [body] and keep the picks as they
    // are.
    if (picked.size < 2 || picked.none { it.id == ev.id }) return body
    // The picks are used up by this copy, so the next Copy starts a new selection.
    app.picked.value = emptyList()
    return selectionText(picked, app.keys.pubkeyHex)
}
