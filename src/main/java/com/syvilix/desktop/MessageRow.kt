package com.syvilix.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.Highlights
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.QuickReply
import com.syvilix.buzzassistant.Stage
import com.syvilix.buzzassistant.Waiting
import com.syvilix.buzzassistant.plain
import com.syvilix.buzzassistant.ui.ChoiceCard
import com.syvilix.buzzassistant.ui.ReplyChip
import com.syvilix.buzzassistant.ui.SharinganEye
import com.syvilix.buzzassistant.zhEn

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.launch

/** The pubkey this window signs with, so rows can tell the user's own messages apart. */
val LocalMe = compositionLocalOf { "" }

/** A message time in this computer's zone. */
fun zoned(sec: Long): ZonedDateTime = Instant.ofEpochSecond(sec).atZone(ZoneId.systemDefault())

/** Whether a message was written by this window's user (drawn on the "mine" side). */
@Composable
fun isMine(e: Event): Boolean = e.pubkey == LocalMe.current

/** How the user's own name is shown beside their messages and files. */
fun meName(app: DesktopApp): String =
    app.relay.profiles.value[app.keys.pubkeyHex]?.name?.takeIf { it.isNotBlank() } ?: zhEn("我", "Me")

/** Today: "Today"; yesterday: "Yesterday"; this year: "5月3日 周五" / "Fri, May 3"; older ones with the year. */
fun dayLabel(createdAt: Long, today: LocalDate = LocalDate.now()): String {
    // The day is taken in this computer's zone; today defaults to now but can be passed in.
    val d = zoned(createdAt).toLocalDate()
    return when {
        d == today -> zhEn("今天", "Today")
        d == today.minusDays(1) -> zhEn("昨天", "Yesterday")
        // The same year leaves the year out; other years show it.
        d.year == today.year -> zhEn(
            d.format(DateTimeFormatter.ofPattern("M月d日 EEE", Locale.CHINESE)),
            d.format(DateTimeFormatter.ofPattern("EEE, MMM d", Locale.ENGLISH)),
        )
        else -> zhEn(
            d.format(DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINESE)),
            d.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)),
        )
    }
}

/** "14:05" for today, otherwise "5/3 14:05". */
fun timeLabel(sec: Long): String {
    val t = zoned(sec)
    val hm = t.format(DateTimeFormatter.ofPattern("HH:mm"))
    // Only today drops the date; "5/3 14:05" carries no year even for earlier years.
    return if (t.toLocalDate() == LocalDate.now()) hm else "${t.monthValue}/${t.dayOfMonth} $hm"
}

/** The line between two calendar days in a conversation. */
@Composable
fun DayDivider(label: String) {
    val scheme = MaterialTheme.colorScheme
    // The two dividers have equal weight, so the label sits centred between them.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = scheme.outlineVariant)
        Text(label, Modifier.padding(horizontal = 10.dp), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        HorizontalDivider(Modifier.weight(1f), color = scheme.outlineVariant)
    }
}

/**
 * One message: avatar and name (unless grouped under the one before), the quoted root of a
 * reply, the text, its files, reactions, and the thread's reply count. Right-click offers the
 * message's actions.
 */
@Composable
fun MessageRow(
    app: DesktopApp, ev: Event, showHeader: Boolean, threadMsgs: List<Event>,
    onThread: () -> Unit, onView: (FileItem) -> Unit, quoted: Event?,
) {
    val scheme = MaterialTheme.colorScheme
    val mine = isMine(ev)
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Collected as state, so new or withdrawn reactions redraw the row.
    val reactions by app.relay.reactions.collectAsState()
    // A withdrawn reaction (deleted by its author) no longer shows.
    val deleted by app.relay.deleted.collectAsState()
    // Names come from profiles: reading them as state redraws the row when its sender (or the user) is renamed.
    app.relay.profiles.collectAsState().value
    val shown = app.present(ev)
    // Only this event's own files.
    val files = fileItems(app, listOf(ev))
    // Keyed on the message id, so a reused row doesn't show another message's translation.
    val translation = rememberTranslation(ev.id)
    // Matched by id, not by object, as in the unpick below.
    val picked = app.picked.collectAsState().value.any { it.id == ev.id }
    // listOfNotNull drops Edit and Delete on other people's messages.
    ContextMenuArea(items = {
        listOfNotNull(
            ContextMenuItem(zhEn("在 thread 里回复", "Reply in thread"), onThread),
            ContextMenuItem(zhEn("引用", "Quote")) { app.quoting.value = ev },
            ContextMenuItem(zhEn("复制", "Copy")) { clipboard.setText(AnnotatedString(copyText(app, ev, plain(shown.body)))) },
            ContextMenuItem(zhEn("翻译", "Translate")) { scope.launch { translation.value = translateBody(app, shown.body) } },
            ContextMenuItem(if (picked) zhEn("取消选取", "Unpick") else zhEn("选取（一起复制）", "Pick (copy together)")) {
                // Unpick removes by id; pick appends, so picks keep the order they were made in.
                app.picked.value = if (picked) app.picked.value.filter { it.id != ev.id } else app.picked.value + ev
            },
            if (mine) ContextMenuItem(zhEn("编辑", "Edit")) { app.editing.value = ev } else null,
            if (mine) ContextMenuItem(zhEn("删除", "Delete")) {
                scope.launch {
                    // A failed delete is only logged; the row stays as it is.
                    val (ok, msg) = app.relay.deleteMessage(ev)
                    if (!ok) ErrorLog.write("delete failed: $msg")
                }
            } else null,
        )
    }) {
        // A click opens the message: its thread, or in a search the chat at that message ("click one to jump to it").
        Row(Modifier.fillMaxWidth().background(if (picked) scheme.secondaryContainer else Color.Transparent).clickable(onClick = onThread).padding(start = 16.dp, end = 16.dp, top = if (showHeader) 8.dp else 1.dp, bottom = 1.dp)) {
            // When grouped, a spacer of the avatar's 36 dp keeps the text lined up with the header
            // row above.
            if (showHeader) Avatar(app, ev.pubkey, app.relay.profiles.value[ev.pubkey]?.picture, 36)
            else Spacer(Modifier.width(36.dp))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                if (showHeader) Row(verticalAlignment = Alignment.CenterVertically) {
                    // The user's own name comes from their profile (meName); others use the
                    // presented sender.
                    Text(if (mine) meName(app) else shown.sender, fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                        color = if (mine) scheme.primary else scheme.onSurface)
                    shown.via?.let { Text("  · $it", fontSize = 12.sp, color = scheme.onSurfaceVariant) }
                    Text("  " + timeLabel(ev.createdAt), fontSize = 11.sp, color = scheme.onSurfaceVariant)
                }
                // The quoted root is flattened to one line and cut with an ellipsis.
                quoted?.let { q ->
                    Text("↩ " + app.present(q).sender + "：" + plain(app.present(q).body).replace('\n', ' '),
                        Modifier.padding(vertical = 2.dp).clip(RoundedCornerShape(6.dp)).background(scheme.surfaceContainerHigh)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = scheme.onSurfaceVariant)
                }
                // Plain text: a selection area would take the right-click from this row's menu (which has Copy).
                if (shown.body.isNotBlank()) Text(highlighted(shown.body, scheme.primary), fontSize = 14.sp, lineHeight = 21.sp, color = scheme.onSurface)
                // Under the text: its translation once asked for, its first link's card, a date to put in the calendar.
                translation.value?.let { TranslationLine(it) }
                // Both draw nothing when the body has no link or no date.
                LinkCard(app, shown.body)
                DueHint(shown.body)
                // Someone else's ❓ ask gets its answer card; their other messages may get one-tap replies.
                val questions = if (mine) emptyList() else remember(shown.body) { Choices.questions(shown.body) }
                // A question card takes the place of quick replies; the user's own messages get
                // neither.
                if (questions.isNotEmpty()) QuestionCard(app, ev, shown.body, questions)
                else if (!mine) QuickReplies(app, ev, shown.body)
                // An image shows its thumbnail when there is one, else the full file.
                files.forEach { f ->
                    Box(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).clickable { onView(f) }) {
                        if (f.kind == FileKind.IMAGE) {
                            RemoteImage(app, f.thumb ?: f.url, Modifier.widthIn(max = 320.dp).heightIn(max = 240.dp), ContentScale.Fit)
                        } else {
                            Text("${f.kind.icon} ${f.name}", Modifier.background(scheme.surfaceContainerHigh).padding(horizontal = 10.dp, vertical = 6.dp),
                                fontSize = 13.sp, color = scheme.primary)
                        }
                    }
                }
                // Withdrawn reactions are left out. Three 👍 and one ❤️ show as "👍 3" and "❤️".
                val here = reactions.values.filter { it.target == ev.id && it.id !in deleted }.groupingBy { it.emoji }.eachCount()
                if (here.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    here.forEach { (emoji, n) -> Text(if (n > 1) "$emoji $n" else emoji, fontSize = 12.sp) }
                }
                // Each assistant's mark on this message: seen (the eye), working, done.
                val activity = LocalActivity.current(ev.id)
                // LocalActivity gives a lookup by message id; an empty result draws no row.
                if (activity.isNotEmpty()) Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    activity.forEach { (pk, stage) ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                            Avatar(app, pk, app.relay.profiles.value[pk]?.picture, 16)
                            // Seen shows the eye; other stages show their icon.
                            if (stage == Stage.SEEN) SharinganEye(14.dp) else Text(stage.icon, fontSize = 11.sp)
                            Text(stage.label, fontSize = 11.sp, color = scheme.onSurfaceVariant)
                        }
                    }
                }
                if (threadMsgs.isNotEmpty()) {
                    // English switches between singular and plural; Chinese has one form.
                    Text(zhEn("💬 ${threadMsgs.size} 条回复", if (threadMsgs.size == 1) "💬 1 reply" else "💬 ${threadMsgs.size} replies"),
                        Modifier.padding(top = 2.dp).clip(RoundedCornerShape(6.dp)).clickable(onClick = onThread).padding(horizontal = 4.dp, vertical = 2.dp),
                        fontSize = 12.sp, color = scheme.primary)
                }
            }
        }
    }
}

/** The ❓ card of someone else's ask, its state worked out from the chat it sits in. */
@Composable
private fun QuestionCard(app: DesktopApp, ev: Event, body: String, questions: List<Choices.Question>) {
    val team by app.relay.messages.collectAsState()
    val dms by app.relay.dmMessages.collectAsState()
    // The team channel reads the channel list; a DM reads its chat, or nothing if that chat has no
    // messages yet.
    val chat = if (chatOf(ev) == Config.CHANNEL) team else dms[chatOf(ev)].orEmpty()
    val now = System.currentTimeMillis() / 1000
    // Answers from any of these keys count as the user's own when the status is worked out.
    val me = Config.LUCAS_KEYS + app.keys.pubkeyHex
    // now is in seconds, like createdAt.
    val status = Choices.status(ev, chat, { it.pubkey in me }, now) { app.relay.proxyTrusted(it.pubkey) }
    ChoiceCard(questions, Choices.topic(body), Choices.askedLabel(ev.createdAt, now), status,
        Waiting.voidOf(ev, chat)?.let { Waiting.voidNote(it, app.displayName(it.pubkey), now) },
        status.proxies.map { (no, p) -> Choices.proxyNote(app.displayName(p.by.pubkey), no, p.pick) }) { answerQuestion(app, ev, it) }
}

/** Sends a card's answer into the question's thread, quoting it (Choices.tags), so it leaves "Waiting for you". */
internal suspend fun answerQuestion(app: DesktopApp, question: Event, text: String): Boolean =
    app.send(text, emptyList(), question, chatOf(question).takeIf { it != Config.CHANNEL }, quote = question) == null

/**
 * One-tap replies to a message that lists options or ends with a question. A tap answers in the message's thread (its
 * own, or the one it sits in), so the reply goes to its writer rather than to the chat's sticky partner.
 */
@Composable
private fun QuickReplies(app: DesktopApp, ev: Event, body: String) {
    val scope = rememberCoroutineScope()
    val options = remember(body) { QuickReply.options(body) }
    if (options.isNotEmpty()) FlowRow(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { (label, reply) ->
            ReplyChip(label, false) {
                scope.launch {
                    // The message is passed as the thread, and the DM's chat id unless it is the
                    // team channel; a returned error is only logged.
                    app.send(reply, emptyList(), ev, chatOf(ev).takeIf { it != Config.CHANNEL })
                        ?.let { ErrorLog.write("quick reply not sent: $it") }
                }
            }
        }
    }
}

/** The body with its addresses, phone numbers, money and times (Highlights) marked in [accent]; places and numbers underlined. */
private fun highlighted(body: String, accent: Color) = buildAnnotatedString {
    // Highlights must come in order and not overlap, or substring throws for a start before at.
    var at = 0
    for (h in Highlights.find(body)) {
        append(body.substring(at, h.start))
        // Underlined only when the highlight carries a url.
        withStyle(SpanStyle(color = accent, textDecoration = if (h.url != null) TextDecoration.Underline else null)) {
            append(body.substring(h.start, h.end))
        }
        at = h.end
    }
    // The rest after the last highlight; with none, the whole body is appended as is.
    append(body.substring(at))
}
