package com.syvilix.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.ChannelTopic
import com.syvilix.buzzassistant.ChannelTopics
import com.syvilix.buzzassistant.zhEn

/**
 * What the topic dialog asks, for the channel topics or ([dm]) the DM topics: a name for a new
 * topic ([id] null, then [item] goes into it) or a renamed one, a topic for [item], or the chats
 * of topic [id].
 */
internal sealed class TopicAsk(val dm: Boolean) {
    /**
     * id null asks for a new topic, and item, if set, is put into that topic in the same save.
     */
    class Name(dm: Boolean, val id: String?, val item: String? = null) : TopicAsk(dm)
    class Move(dm: Boolean, val item: String) : TopicAsk(dm)
    /**
     * Pick edits which chats topic id holds.
     */
    class Pick(dm: Boolean, val id: String) : TopicAsk(dm)
}

/** Saves a changed topic list; the relay keeps it for the user's other devices. */
private fun saveTopics(app: DesktopApp, dm: Boolean, list: List<ChannelTopic>) =
    if (dm) app.relay.setDmTopics(list) else app.relay.setTopics(list)

/**
 * Reads the relay's current list at call time, not a copy taken at composition.
 */
private fun topicsOf(app: DesktopApp, dm: Boolean) = if (dm) app.relay.dmTopics.value else app.relay.topics.value

/** A topic's header in the sidebar: a click folds it (▾/▸); right-click renames, moves or deletes it. */
@Composable
internal fun TopicHeader(app: DesktopApp, topic: ChannelTopic, dm: Boolean, ask: MutableState<TopicAsk?>) {
    // The list is read again when the menu item fires, so each change applies to the topics as
    // they are then.
    val edit = { change: (List<ChannelTopic>) -> List<ChannelTopic> -> saveTopics(app, dm, change(topicsOf(app, dm))) }
    ContextMenuArea(items = {
        listOf(
            ContextMenuItem(zhEn("改名…", "Rename…")) { ask.value = TopicAsk.Name(dm, topic.id) },
            ContextMenuItem(zhEn("选择会话…", "Choose chats…")) { ask.value = TopicAsk.Pick(dm, topic.id) },
            ContextMenuItem(zhEn("上移", "Move up")) { edit { ChannelTopics.moveTopic(it, topic.id, -1) } },
            ContextMenuItem(zhEn("下移", "Move down")) { edit { ChannelTopics.moveTopic(it, topic.id, 1) } },
            ContextMenuItem(zhEn("删除主题", "Delete topic")) { edit { ChannelTopics.delete(it, topic.id) } },
        )
    }) {
        // A fold is saved through the relay like any other topic change.
        Text((if (topic.folded) "▸ " else "▾ ") + topic.name,
            Modifier.fillMaxWidth().clickable { edit { ChannelTopics.toggleFold(it, topic.id) } }
                .padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The header over the chats that are in no topic. */
@Composable
internal fun UngroupedLabel() = Text(zhEn("未分组", "No topic"), Modifier.padding(start = 16.dp, top = 8.dp, bottom = 2.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)

/** A chat row's right-click "Move to topic…". */
@Composable
internal fun TopicRow(item: String, dm: Boolean, ask: MutableState<TopicAsk?>, row: @Composable () -> Unit) =
    ContextMenuArea(items = { listOf(ContextMenuItem(zhEn("移到主题…", "Move to topic…")) { ask.value = TopicAsk.Move(dm, item) }) }, content = row)

/** The dialog for [ask]; [choices] are the chats (id to label) a topic may hold. */
@Composable
internal fun TopicDialog(app: DesktopApp, ask: MutableState<TopicAsk?>, choices: List<Pair<String, String>>) {
    // No pending ask means no dialog.
    val a = ask.value ?: return
    // Every button below applies its change to this list as read at composition.
    val topics = topicsOf(app, a.dm)
    // Every accepted change saves and closes the dialog in one step.
    val done = { list: List<ChannelTopic> -> saveTopics(app, a.dm, list); ask.value = null }
    when (a) {
        is TopicAsk.Name -> {
            // Keyed on the ask, so each new ask starts from that topic's current name, or empty
            // when no topic matches.
            var name by remember(a) { mutableStateOf(topics.firstOrNull { it.id == a.id }?.name.orEmpty()) }
            // OK stays off for a blank name. A new topic is taken as the last entry of newTopic's
            // list, and the waiting chat goes into it in the same save.
            AlertDialog(onDismissRequest = { ask.value = null },
                title = { Text(if (a.id == null) zhEn("新主题", "New topic") else zhEn("主题改名", "Rename topic")) },
                text = { OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(zhEn("名字", "Name")) }) },
                confirmButton = {
                    TextButton(enabled = name.isNotBlank(), onClick = {
                        if (a.id != null) done(ChannelTopics.rename(topics, a.id, name))
                        else ChannelTopics.newTopic(topics, name).let { made ->
                            done(a.item?.let { ChannelTopics.putIn(made, it, made.last().id) } ?: made)
                        }
                    }) { Text(zhEn("好", "OK")) }
                },
                dismissButton = { TextButton(onClick = { ask.value = null }) { Text(zhEn("取消", "Cancel")) } })
        }
        is TopicAsk.Move -> AlertDialog(onDismissRequest = { ask.value = null },
            title = { Text(zhEn("移到主题", "Move to topic")) },
            text = {
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    (topics.map { it.id to it.name } + (null to zhEn("（不放进主题）", "(no topic)"))).forEach { (id, label) ->
                        Text(label, Modifier.fillMaxWidth().clickable { done(ChannelTopics.putIn(topics, a.item, id)) }.padding(8.dp))
                    }
                    // The rows above include a null id that takes the chat out of every topic.
                    // This row swaps in a Name ask that carries the chat, so naming the topic also
                    // files the chat; cancelling files nothing.
                    Text(zhEn("新主题…", "New topic…"), Modifier.fillMaxWidth().clickable { ask.value = TopicAsk.Name(a.dm, null, a.item) }
                        .padding(8.dp), color = MaterialTheme.colorScheme.primary)
                }
            },
            confirmButton = { TextButton(onClick = { ask.value = null }) { Text(zhEn("取消", "Cancel")) } })
        is TopicAsk.Pick -> {
            // Ticks change only this local set; the topic is rewritten only on OK, and Cancel
            // keeps its old chats.
            var chosen by remember(a) { mutableStateOf(topics.firstOrNull { it.id == a.id }?.channels.orEmpty()) }
            AlertDialog(onDismissRequest = { ask.value = null },
                title = { Text(topics.firstOrNull { it.id == a.id }?.name.orEmpty()) },
                text = {
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        choices.forEach { (id, label) ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(id in chosen, { on -> chosen = if (on) chosen + id else chosen - id })
                                Text(label, fontSize = 14.sp)
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { done(ChannelTopics.setChannels(topics, a.id, chosen)) }) { Text(zhEn("好", "OK")) } },
                dismissButton = { TextButton(onClick = { ask.value = null }) { Text(zhEn("取消", "Cancel")) } })
        }
    }
}
