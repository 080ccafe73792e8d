package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.ChannelTopic
import com.syvilix.buzzassistant.KageAgentPerms
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.PermsDraft
import com.syvilix.buzzassistant.zhEn

/**
 * One member's permissions: the assistants they see and use, their channels (by topic and one
 * by one) and, for the owner, what they may do to assistants. Save hands the new perms to
 * [onSave] and closes.
 *
 * Only owner-signed perms count (KagePerms.trusted), so a [restricted] (non-owner) editor can't
 * change the assistant rows and gets no topic rows (the topics are the owner's own folders); the
 * channels they don't administer come in [locked].
 */
@Composable
fun KagePermsDialog(
    name: String,
    pubkey: String,
    agents: List<PermsChoice>,
    channels: List<PermsChoice>,
    main: String,
    perms: KagePerms?,
    agentPerms: KageAgentPerms?,
    isOwner: Boolean,
    onSave: (KagePerms, KageAgentPerms?) -> Unit,
    onClose: () -> Unit,
    locked: Map<String, Boolean>,
    restricted: Boolean,
    topics: List<ChannelTopic>,
) {
    // A restricted editor gets no topic rows. Topic ids are also left out of the draft built
    // below.
    val shownTopics = if (restricted) emptyList() else topics
    // Keyed on the member, the channel list and whether the perms have loaded, not the perms
    // themselves: the company's channels and the perms may load after the dialog opens, and a perms
    // event arriving while it is open must not wipe the ticks being edited.
    val draft = remember(pubkey, channels.map { it.id }, perms == null) {
        // Without perms, the draft starts from this member's defaults. When perms arrive, perms ==
        // null flips and the draft is rebuilt once.
        mutableStateOf(PermsDraft.from(perms ?: KagePerms.default_(pubkey), agents.map { it.id },
            channels.map { it.id }, main, shownTopics.map { it.id }))
    }
    // Recomputed each composition and compared at save, to tell whether the owner changed
    // anything.
    val agentBefore = agentPerms ?: KageAgentPerms.none(pubkey)
    // Keyed on whether agentPerms has loaded, as the draft is, so a later update doesn't reset the
    // ticks.
    var agent by remember(pubkey, agentPerms == null) { mutableStateOf(agentBefore) }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton({
                // Assistant rights are sent only when the owner changed them, so a plain save
                // publishes one event.
                onSave(draft.value.toPerms(pubkey, agents.map { it.id }, channels.map { it.id }, main, perms),
                    agent.takeIf { isOwner && it != agentBefore })
                // Saving always closes the dialog, after onSave has been handed the perms.
                onClose()
            }) { Text(zhEn("存", "Save")) }
        },
        dismissButton = { TextButton(onClose) { Text(zhEn("取消", "Cancel")) } },
        title = { Text(zhEn("$name 的权限", "$name's permissions")) },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                // Assistant rows appear only when there are assistants to choose from.
                if (agents.isNotEmpty()) {
                    Heading(zhEn("看得到的助理", "Assistants they can see"))
                    KagePermsSeeRows(agents, restricted, draft)
                    Heading(zhEn("能用的助理", "Assistants they can use"))
                    KagePermsUseRows(agents, restricted, draft)
                }
                if (shownTopics.isNotEmpty()) {
                    Heading(zhEn("按主题的频道", "Channels by topic"))
                    KagePermsTopicRows(shownTopics, false, main, channels, locked, draft)
                }
                Heading(zhEn("频道", "Channels"))
                // The channel rows are always shown, even to a restricted editor.
                KagePermsChannelRows(shownTopics, channels, draft, locked, false, main)
                // Only the owner sees these rows. For anyone else, the assistant rights sent at
                // save are always null.
                if (isOwner) {
                    Heading(zhEn("助理", "Assistants"))
                    Tick(zhEn("能改助理", "Can change assistants"), agent.edit, true) { agent = agent.copy(edit = it) }
                    Tick(zhEn("能加助理", "Can add assistants"), agent.add, true) { agent = agent.copy(add = it) }
                }
            }
        },
    )
}

@Composable
private fun Heading(text: String) {
    // Section title with space above it, to part the groups in the scrolling list.
    Text(text, Modifier.padding(top = 10.dp, bottom = 2.dp), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
