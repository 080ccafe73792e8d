/*
 * Shows the scheduled tasks one PC last published and lets the user ask that PC to pause, resume
 * or delete a task, or ask an assistant to add a schedule. The chosen PC group is kept in
 * remembered state. The group's task list and the pending ask come from the relay as flows
 * collected into Compose state, so each new publication redraws the screen. Every row button goes
 * through one act lambda that launches askWinTaskFor on this screen's scope, and delete first
 * passes through a confirmation dialog. The same group state is handed to the schedule row, so a
 * new request targets the PC being viewed.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Pcs
import com.syvilix.buzzassistant.WinTasks
import com.syvilix.buzzassistant.zhEn

import kotlinx.coroutines.launch

/**
 * The PC schedules place: the scheduled tasks the host PC last published (per team's PC in the
 * office edition), with pause / resume / delete asked of that PC, and a request to an assistant
 * to set up a new schedule.
 */
@Composable
fun WinTasksPlace(app: DesktopApp) {
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Starts on Pcs.Group.ORI. Outside the office edition the group chips are not drawn, so this
    // stays the only PC shown.
    val pc = remember { mutableStateOf(Pcs.Group.ORI) }
    // winTasksOf is called with the current group on each recomposition, so changing pc switches
    // which flow is collected. A null value means that PC has not published a list yet.
    val tasks by app.relay.winTasksOf(pc.value).collectAsState()
    val asked by app.relay.winTaskAsk.collectAsState()
    // Name of the task awaiting delete confirmation. While it is non-null, the dialog below is
    // shown.
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    // Passes the current tasks snapshot along with the action. The trailing Unit gives the lambda
    // the type (String, String) -> Unit instead of returning the launched Job.
    val act = { action: String, name: String -> scope.launch { askWinTaskFor(app, action, name, tasks) }; Unit }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (Company.current.office) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pcs.Group.entries.forEach { g ->
                val sel = pc.value == g
                // Each chip collects its own group's flow, so the label can show that PC's host
                // even while another group is selected. The host is null until that PC has
                // published.
                Text(Pcs.pcLabel(g, app.relay.winTasksOf(g).collectAsState().value?.host), Modifier.clip(RoundedCornerShape(14.dp)).background(if (sel) scheme.primary else scheme.surfaceVariant)
                    .clickable { pc.value = g }.padding(horizontal = 12.dp, vertical = 5.dp),
                    color = if (sel) scheme.onPrimary else scheme.onSurface, fontSize = 13.sp)
            }
        }
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val t = tasks
        Text(
            if (t == null) zhEn("电脑还没送来排程清单", "The PC hasn't sent its schedule list yet")
            else zhEn("${t.tasks.size} 个排程 · ${timeLabel(t.at)} 更新", "${t.tasks.size} schedules · updated ${timeLabel(t.at)}"),
            color = scheme.onSurfaceVariant, fontSize = 13.sp,
        )
        // Result of the last action the PC finished: primary colour when ok, error colour
        // otherwise.
        t?.done?.let { d -> Text("${d.name}：${d.note}", color = if (d.ok) scheme.primary else scheme.error, fontSize = 13.sp) }
        // The waiting note shows while an ask exists and no finish at or after it has arrived;
        // with no list or no done it also shows. Example: an ask at 100 is hidden once done.at is
        // 100 or later, but still shown if the last done is at 90.
        asked?.takeIf { a -> t?.done?.let { it.at >= a.at } != true }?.let { a ->
            Text(zhEn("已请电脑 ${a.action} ${a.name}，等它回覆…", "Asked the PC to ${a.action} ${a.name}, waiting for it…"),
                color = scheme.tertiary, fontSize = 13.sp)
        }
        // weight(1f) gives the list whatever height is left between the status texts and the ask
        // row.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by task name so they keep their identity across republished lists.
            // Names must be unique within one list, since LazyColumn rejects repeated keys.
            items(t?.tasks.orEmpty(), key = { it.name }) { task -> TaskRow(task, act) { confirmDelete = task.name } }
        }
        ScheduleAskRow(app, pc)
    }
    // Placed outside the Column so it overlays the whole place. Confirming sends delete and clears
    // the name; dismissing only clears it.
    confirmDelete?.let { name ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(zhEn("删除排程？", "Delete this schedule?")) },
            text = { Text(zhEn("电脑会先备份再删除「$name」。", "The PC backs up “$name” before deleting it.")) },
            confirmButton = { TextButton(onClick = { act("delete", name); confirmDelete = null }) { Text(zhEn("删除", "Delete")) } },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text(zhEn("取消", "Cancel")) } },
        )
    }
}

/**
 * Draws one task. Its buttons only report back through act and onDelete and send nothing
 * themselves.
 */
@Composable
private fun TaskRow(task: WinTasks.Task, act: (String, String) -> Unit, onDelete: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(scheme.surfaceContainer).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(task.title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            // Only the parts that are present are joined. A blank schedule and a nextRun of 0 or
            // less are dropped, and paused wins over running. Example: schedule "daily", nextRun 0
            // and paused give "daily · paused".
            Text(listOfNotNull(
                task.schedule.ifBlank { null },
                task.nextRun.takeIf { it > 0 }?.let { zhEn("下次 ${timeLabel(it)}", "next ${timeLabel(it)}") },
                when { task.paused -> zhEn("已停用", "paused"); task.running -> zhEn("执行中", "running"); else -> null },
            ).joinToString(" · "), color = scheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // One toggle button: a paused task asks for resume, any other task asks for pause.
        TextButton(onClick = { act(if (task.paused) "resume" else "pause", task.name) }) {
            Text(if (task.paused) zhEn("恢复", "Resume") else zhEn("停用", "Pause"), fontSize = 13.sp)
        }
        // Only opens the confirmation; the delete request itself is sent from the dialog.
        TextButton(onClick = onDelete) { Text(zhEn("删除", "Delete"), color = scheme.error, fontSize = 13.sp) }
    }
}

/** Asks an assistant, in a DM, to set up a schedule on the chosen PC. */
@Composable
private fun ScheduleAskRow(app: DesktopApp, pc: androidx.compose.runtime.MutableState<Pcs.Group>) {
    val scope = rememberCoroutineScope()
    var words by remember { mutableStateOf("") }
    // Computed once for this composition, leaving Config.LUCAS out of the choices.
    val assistants = remember { app.assistants().filter { it != Config.LUCAS } }
    // Defaults to the first assistant. If there are none it is null, which keeps the button
    // disabled.
    var who by remember { mutableStateOf(assistants.firstOrNull()) }
    var menu by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(words, { words = it }, Modifier.weight(1f), singleLine = true,
            placeholder = { Text(zhEn("要新增的排程，例如：每天 9 点整理邮件", "A new schedule, e.g. every day at 9 tidy the mail")) })
        androidx.compose.foundation.layout.Box {
            TextButton(onClick = { menu = true }) { Text(who?.let { app.displayName(it) } ?: zhEn("没有助理", "No assistant")) }
            androidx.compose.material3.DropdownMenu(menu, { menu = false }) {
                assistants.forEach { pk ->
                    androidx.compose.material3.DropdownMenuItem({ Text(app.displayName(pk)) }, { who = pk; menu = false })
                }
            }
        }
        // The words are captured in w before the field is cleared. The blank field then disables
        // the button, so a second click cannot resend them.
        Button(onClick = {
            val pk = who ?: return@Button
            val w = words
            words = ""
            scope.launch { sendScheduleAsk(app, pk, w, pc) }
        }, enabled = who != null && words.isNotBlank(), modifier = Modifier.width(110.dp)) { Text(zhEn("请助理排", "Ask")) }
    }
}
