/*
 * Renders the top row of a conversation list, which pages in earlier messages. The conversation
 * key is dm, or Config.CHANNEL when dm is null. A recorded load failure shows a clickable retry
 * line. When nothing older remains, an empty-state hint appears only if no messages are shown.
 * Otherwise the row keeps asking the relay for older messages under a loading line. Reading
 * olderFailed.value during composition makes the row update when the failed set changes.
 */
package com.syvilix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.delay

class ConversationOlderLoader(
    private val dm: String?,
    private val noMoreOlder: Boolean,
    private val app: DesktopApp,
    private val shown: List<Event>,
    private val olderFailed: State<Set<String>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val olderId = dm ?: Config.CHANNEL
        // A failure is shown only while older messages may still exist; once noMoreOlder is true,
        // the branches below decide what appears.
        if (!noMoreOlder && olderFailed.value.contains(olderId)) {
            val it = zhEn("更早的消息加载失败，点这里重试", "Couldn't load earlier messages, click here to retry")
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth().clickable {
                    app.relay.retryOlder(olderId)
                }.padding(16.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
            // Returning here stops the polling effect from starting while the retry line is
            // visible.
            return
        }
        if (noMoreOlder) {
            if (shown.isEmpty()) {
                val it = if (dm != null) zhEn("还没有消息，说点什么吧。", "No messages yet. Say something!") else zhEn("还没有消息。", "No messages yet.")
                Text(
                    text = it,
                    modifier = Modifier.padding(24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
            }
        } else {
            // The effect is keyed on dm, so switching conversations restarts the loop. It runs
            // until this row leaves composition, requesting older messages every 3000 ms.
            LaunchedEffect(dm) {
                while (true) {
                    app.relay.loadOlder(dm ?: Config.CHANNEL)
                    delay(3000)
                }
            }
            val it = zhEn("正在加载更早的消息…", "Loading earlier messages…")
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}
