package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.syvilix.buzzassistant.nostr.Event

/**
 * One row of the conversation LazyColumn. Decides per item whether to show the
 * calendar-day divider and whether to collapse consecutive same-author messages
 * under one header, then composes the row.
 */
internal class ConversationItem(
    private val items: List<Event>,
    private val shown: List<Event>,
    private val rootOf: Map<String, String>,
    private val flash: MutableState<String?>,
    private val app: DesktopApp,
    private val threads: Map<String, List<Event>>,
    private val onThread: (String) -> Unit,
    private val onView: (FileItem) -> Unit,
    private val byId: Map<String, Event>,
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {

    /**
     * Row content is derived from `items[index]`, while grouping and the date divider look at
     * `shown[index + 1]`, so both lists must share indices for the grouping to be correct.
     */
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val ev = items[index]
        // `shown` is newest first, so the next index is the older message.
        val older = shown.getOrNull(index + 1)
        // The oldest message (no older neighbour) always gets a divider, which also makes `older`
        // non-null whenever the header check below runs.
        val showDate =
            older == null ||
                zoned(older.createdAt).toLocalDate() != zoned(ev.createdAt).toLocalDate()
        // A non-null root marks a thread reply; replies always keep their own header and never
        // merge with neighbours.
        val rootId = rootOf[ev.id]
        // Grouped only when same day, not a reply, same author, same side, ≤5 min apart.
        val showHeader =
            showDate || rootId != null ||
                !(older!!.pubkey == ev.pubkey &&
                    ev.createdAt - older.createdAt <= 300 &&
                    isMine(older) == isMine(ev))
        // Highlight the currently flashed message.
        val rowBg =
            if (flash.value == ev.id)
                // Example: two messages by one author on one side, 300 seconds apart, merge; at
                // 301 seconds the newer one gets its own header.
                MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
            else
                androidx.compose.ui.graphics.Color.Transparent
        androidx.compose.foundation.layout.Column(
            Modifier.background(rowBg),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            // Calendar-day divider when this message is on a new day.
            if (showDate) {
                DayDivider(dayLabel(ev.createdAt))
            }
            val threadMsgs = threads[ev.id].orEmpty()
            // Remembered on the callback, root and event, so the lambda is rebuilt only when one
            // of them changes; a reply opens its root thread, any other message opens its own.
            val thread = remember(onThread, rootId, ev) { { onThread(rootId ?: ev.id) } }
            // When this message is a thread reply, pass along the message it answers.
            val quoted = rootId?.let { byId[it] }
            MessageRow(app, ev, showHeader, threadMsgs, thread, onView, quoted)
        }
    }
}
