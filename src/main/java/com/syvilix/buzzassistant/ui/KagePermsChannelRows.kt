package com.syvilix.buzzassistant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.ChannelTopic
import com.syvilix.buzzassistant.PermsDraft
import com.syvilix.buzzassistant.zhEn

// ───────────────────────── Channels (the flat, finest-grained list) ─────────────────────────

/**
 * "Channels" — the flat, finest-grained list. Each can be opened individually.
 *
 * Owner-locked channels show their locked value and channels that come from a ticked
 * topic are marked as such; both get a note in the label and can't be toggled here.
 */
@Composable
fun KagePermsChannelRows(
    shownTopics: List<ChannelTopic>,
    channels: List<PermsChoice>,
    draft: MutableState<PermsDraft>,
    locked: Map<String, Boolean>,
    readOnly: Boolean,
    mainChannel: String,
) {
    // Built from each ticked topic's full channel list, without the topic row's locked filter, so
    // a locked channel inside a ticked topic still lands here.
    val viaTopics = shownTopics.filter { it.id in draft.value.topics }.flatMap { it.channels }.toSet()
    channels.forEach { c ->
        val lockLabel = if (c.id in locked) c.label +
            zhEn(
                "（这个频道要老板来改）",
                " (only the owner can change this channel)",
            ) else if (c.id in viaTopics) c.label + zhEn("（来自主题）", " (from a topic)") else c.label
        // A locked value overrides the draft; when a channel is both locked and topic-sourced, the
        // locked note wins in the label.
        Tick(
            label = lockLabel,
            checked = locked[c.id] ?: (c.id in draft.value.channels),
            // The main channel, owner-locked ones and topic-sourced ones can't be toggled here.
            enabled = !readOnly && c.id != mainChannel && c.id !in locked && c.id !in viaTopics,
            onChange = { v -> draft.value = draft.value.toggleChannel(c.id, v) },
        )
    }
}
