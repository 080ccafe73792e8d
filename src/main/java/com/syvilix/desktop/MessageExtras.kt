package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.DueDetect
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.LinkPreview
import com.syvilix.buzzassistant.plain
import com.syvilix.buzzassistant.zhEn

import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A message's translation, kept while its row is on screen: null until "Translate" is picked. */
@Composable
fun rememberTranslation(id: String): MutableState<Result<String>?> = remember(id) { mutableStateOf(null) }

/** The message's text in the other language (Translator picks it), or why it couldn't be had. */
suspend fun translateBody(app: DesktopApp, body: String): Result<String> = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; a failure is logged and returned as a Result, never thrown.
    runCatching { Translator.translate(app.http, plain(body)) }.onFailure { ErrorLog.write("translate failed", it) }
}

/** The translation under the message; a failure shows its reason there instead. */
@Composable
fun TranslationLine(r: Result<String>) {
    val scheme = MaterialTheme.colorScheme
    // Exactly one of these two draws, as a Result is either success or failure.
    r.onSuccess { Text(it, Modifier.padding(top = 2.dp), fontSize = 13.sp, color = scheme.onSurfaceVariant) }
    r.onFailure {
        Text(zhEn("翻译失败：", "Translation failed: ") + (it.message ?: it.toString()), Modifier.padding(top = 2.dp),
            fontSize = 12.sp, color = scheme.error)
    }
}

/** A card for the message's first link (title, description, picture); none while it loads, offline or on failure. */
@Composable
fun LinkCard(app: DesktopApp, body: String) {
    // No link: nothing is drawn and nothing is loaded.
    val url = remember(body) { LinkPreview.firstLink(body) } ?: return
    // Keyed on the url, so a new link restarts the load; null while loading and whenever load
    // gives none.
    val preview by produceState<LinkPreview.Preview?>(null, url) { value = withContext(Dispatchers.IO) { LinkPreview.load(app.http, url) } }
    val p = preview ?: return
    val scheme = MaterialTheme.colorScheme
    Row(Modifier.padding(top = 4.dp).widthIn(max = 420.dp).clip(RoundedCornerShape(8.dp)).background(scheme.surfaceContainerHigh).padding(8.dp)) {
        p.image?.let {
            RemoteImage(app, it, Modifier.size(64.dp).clip(RoundedCornerShape(6.dp)), ContentScale.Crop)
            Spacer(Modifier.width(8.dp))
        }
        Column {
            Text(p.host, fontSize = 11.sp, color = scheme.onSurfaceVariant)
            Text(p.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = scheme.onSurface, maxLines = 2, overflow = TextOverflow.Ellipsis)
            p.desc?.let { Text(it, fontSize = 12.sp, color = scheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis) }
        }
    }
}

/** "📅 title · when" under a message that names a meeting, deadline or reminder, with "Add to calendar". */
@Composable
fun DueHint(body: String) {
    // No date found: nothing is drawn.
    val due = remember(body) { DueDetect.find(plain(body)) } ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the body, so an edited message drops the old error.
    var error by remember(body) { mutableStateOf<String?>(null) }
    val scheme = MaterialTheme.colorScheme
    // For example "5/3 14:05" with a time, "5/3" without one.
    val at = due.at.format(DateTimeFormatter.ofPattern(if (due.hasTime) "M/d HH:mm" else "M/d"))
    Row(Modifier.padding(top = 4.dp).clip(RoundedCornerShape(6.dp)).background(scheme.surfaceContainerHigh).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The title gives way in a narrow pane (the office chat), so the time and the button stay whole.
        Text("📅 ${due.title}", Modifier.weight(1f, fill = false), fontSize = 12.sp, color = scheme.onSurfaceVariant,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(" · $at", fontSize = 12.sp, color = scheme.onSurfaceVariant, maxLines = 1)
        Spacer(Modifier.width(10.dp))
        Text(zhEn("加入日历", "Add to calendar"), Modifier.clip(RoundedCornerShape(4.dp)).clickable {
            // The file is written and opened off the UI thread; a null result clears any earlier
            // error.
            scope.launch { error = withContext(Dispatchers.IO) { openInCalendar(due) } }
        }.padding(horizontal = 4.dp), fontSize = 12.sp, color = scheme.primary)
    }
    // Shown under the hint's row, not inside it.
    error?.let { Text(it, fontSize = 12.sp, color = scheme.error) }
}

/** Writes [due] as a one-event .ics into the data folder's tmp and opens it; returns the error to show, or null. */
private fun openInCalendar(due: DueDetect.Found): String? = try {
    // No zone suffix: DTSTART and DTEND are local ("floating") times in iCalendar.
    val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    // A date with no time is an all-day event; a time gets the hour after it.
    val span = if (due.hasTime) listOf("DTSTART:" + due.at.format(stamp), "DTEND:" + due.at.plusHours(1).format(stamp))
        else listOf("DTSTART;VALUE=DATE:" + due.at.toLocalDate().format(DateTimeFormatter.BASIC_ISO_DATE),
            "DTEND;VALUE=DATE:" + due.at.toLocalDate().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE))
    // Backslashes are escaped first, so those added for ; and , aren't doubled.
    val summary = due.title.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
    // DTSTAMP alone is in UTC, marked by the trailing Z.
    val lines = listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Buzz desktop//EN", "BEGIN:VEVENT",
        "UID:${UUID.randomUUID()}", "DTSTAMP:" + LocalDateTime.now(ZoneOffset.UTC).format(stamp) + "Z") +
        span + listOf("SUMMARY:$summary", "END:VEVENT", "END:VCALENDAR")
    // Named by the millisecond, so each click writes a new file.
    val f = File(File(dataDir, "tmp").apply { mkdirs() }, "event_${System.currentTimeMillis()}.ics")
    // iCalendar lines end in CRLF, the last one included.
    f.writeText(lines.joinToString("\r\n", postfix = "\r\n"))
    // Opened with the system's default program for .ics files.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) { Desktop.getDesktop().open(f); null }
    else zhEn("这台电脑没有可打开日历文件的程序：${f.path}", "This computer can't open the calendar file: ${f.path}")
} catch (e: Exception) {
    // Any exception is logged and turned into the message to show.
    ErrorLog.write("add to calendar failed", e)
    zhEn("加入日历失败：", "Add to calendar failed: ") + (e.message ?: e.toString())
}
