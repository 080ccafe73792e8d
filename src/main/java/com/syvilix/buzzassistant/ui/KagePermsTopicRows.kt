package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.ChannelTopic
import com.syvilix.buzzassistant.PermsDraft
import com.syvilix.buzzassistant.zhEn

// ───────────────────────── Channels by topic ─────────────────────────

/**
 * "Channels by topic" — one tick per topic folder. Toggling it hands the folder's
 * counted channels, the shown topics and the main channel to the draft.
 */
@Composable
fun KagePermsTopicRows(
    shownTopics: List<ChannelTopic>,
    readOnly: Boolean,
    mainChannel: String,
    channels: List<PermsChoice>,
    locked: Map<String, Boolean>,
    draft: MutableState<PermsDraft>,
) {
    shownTopics.forEach { t ->
        // Only the folder's channels that appear in the channel list and aren't owner-locked count.
        val ids = t.channels.filter { c -> channels.any { it.id == c } && c !in locked }
        // The count shows only the filtered ids, so a folder can read "(0 channels)" even when it
        // lists channels, if all of them are locked or absent.
        val label = "\uD83D\uDCC1 ${t.name}" + zhEn(
            "（${ids.size} 个频道）",
            " (${ids.size} channels)",
        )
        // The folder's own channel list is not what gets passed on; only the filtered ids are,
        // alongside every shown topic and the main channel.
        Tick(
            label = label,
            checked = t.id in draft.value.topics,
            enabled = !readOnly,
            onChange = { v -> draft.value = draft.value.toggleTopic(t.id, v, ids, shownTopics, mainChannel) },
        )
    }
}
