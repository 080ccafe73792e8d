/*
 * Draws the header row above a list of search results, with two chips that choose whether the
 * search covers this chat or all chats, followed by a summary line. The chips read and write the
 * shared onlyHere state. Tapping one changes that state, which recomposes both chips and lets the
 * state's owner react to the new scope. The summary echoes the query when all is empty and
 * otherwise gives the result count.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn

internal class SearchResultsItemContent(
    private val all: List<Event>,
    private val query: String,
    private val onlyHere: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair holds the onlyHere value a chip sets and its label: true limits the search
            // to this chat, false covers all chats.
            listOf(
                true to zhEn("这个对话", "This chat"),
                false to zhEn("所有聊天", "All chats"),
            ).forEach { (v, t) ->
                val sel = onlyHere.value == v
                // Padding before clip and background spaces the chips apart, while the padding
                // after clickable enlarges the coloured, clickable area around the label.
                Text(
                    t,
                    Modifier
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            if (sel) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant,
                        )
                        .clickable { onlyHere.value = v }
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (sel) MaterialTheme.colorScheme.onPrimary
                    else MaterialTheme.colorScheme.onSurface,
                    fontSize = 13.sp,
                )
            }
            // With three results the English text reads "3 found · click one to jump to it"; an
            // empty list shows the query instead.
            Text(
                if (all.isEmpty())
                    zhEn("没有找到「$query」", "No results for “$query”")
                else
                    zhEn("找到 ${all.size} 条 · 点一条跳到那里", "${all.size} found · click one to jump to it"),
                Modifier.padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
    }
}
