package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.KageAgentPerms
import com.syvilix.buzzassistant.KagePerms
import kotlinx.coroutines.launch

/**
 * The Kage company section: the load status of the workspace, the main assistant's card, the
 * company-level actions and the per-member permissions.
 */
@Composable
fun KageCompanySection(app: DesktopApp) {
    val scope = rememberCoroutineScope()
    val team by app.kageTeamMembers.collectAsState()
    val members by app.kageSidebar.collectAsState()

    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var officeSaved by remember { mutableStateOf(false) }
    var packSent by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }

    val company = app.kagePrimary()
    val api = app.kageApi
    // A failed read shows an error IN the section (not just "—"), so a broken load is diagnosable
    // instead of an indistinguishable empty room.
    val globalError by app.kageLoadError.collectAsState()
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp).verticalScroll(rememberScrollState()).imePadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The region shows whichever error is set: the global (company/member) one, else the
        // section's own. A loading spinner only while no company and no assistant has arrived yet.
        val kageLoad by app.kageLoadPhase.collectAsState()
        // The global load error takes priority. The section's own action error shows only while no
        // global error is set.
        val regionError = globalError ?: error
        // The spinner shows only while there is no error, no company id, and no non-ghost
        // assistant. An error always replaces the spinner.
        val regionLoading = regionError == null && app.kageCompanyId == null && team.none { !it.isGhost }
        // First run means the load has finished without an error and at most one non-ghost
        // assistant exists. The ring hint then takes the place of the company name.
        val firstRun = regionError == null && !regionLoading && team.count { !it.isGhost } <= 1
        Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
            if (regionLoading) CircularProgressIndicator(strokeWidth = 2.dp)
            else Text(
                regionError ?: if (firstRun) tr("kageFirstRunRing") else company.name,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                color = if (regionError != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
            )
        }
        // The main Kage — resolved by the isMainAssistant discriminator, not list position.
        val main = team.firstOrNull { it.isMainAssistant } ?: team.firstOrNull()
        // Every non-ghost assistant of the room.
        val assistants = team.filter { !it.isGhost }

        // assistantModelText never returns null, so this early return is never taken. In the
        // GhostRing phase the card still renders, but its model line is empty.
        val model = assistantModelText(kageLoad, main?.model) ?: return@Column
        assistantCard(main?.name ?: "", model)

        // Office mode: the switch saves the new value on the server for this company.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("kageOffice"), fontSize = 12.sp, modifier = Modifier.weight(1f))
            Switch(
                checked = officeSaved,
                enabled = !busy,
                onCheckedChange = { on ->
                    busy = true
                    error = null
                    scope.launch {
                        app.kageSetOffice(company, on)
                            .onSuccess { officeSaved = on }
                            .onFailure { error = it.message }
                        busy = false
                    }
                },
            )
        }

        // Picked files are sent to the company as one pack.
        KagePackPicker(enabled = !busy, sent = packSent) { files ->
            busy = true
            error = null
            scope.launch {
                app.kageSendPack(company, files)
                    .onSuccess { packSent = true }
                    .onFailure { error = it.message }
                busy = false
            }
        }

        Button(enabled = !busy, onClick = {
            busy = true
            error = null
            scope.launch {
                api.send(company)
                    .onSuccess { sent = true; app.kageReload() }
                    .onFailure { error = it.message }
                busy = false
            }
        }) {
            Text(if (sent) tr("kageSent") else tr("kageSend"), fontSize = 11.sp)
        }

        KageAssistantList(app, assistants, onDeleted = { app.kageAssistantDeleted(it) })

        // Per-member permissions: a save rewrites that member's agent permissions on the server.
        members.forEach { m ->
            val chans = app.kageChannels
            // This local main shadows the main assistant above; inside this loop it is the main
            // channel id.
            val main = app.kageMainChannelId
            val inChannel = app.kageMemberChannels(m.id)
            val locked = app.kageLockedChannels(m.id)
            KagePermissionsRow(m, chans, main, inChannel, locked) { p: KagePerms, given: KageAgentPerms? ->
                scope.launch {
                    // A member with no agent object yet starts from none, so the chosen fields are
                    // still copied and sent.
                    val agent = given ?: KageAgentPerms.none(m.id)
                    agent.read_blobs = p.read_blobs
                    agent.post_messages = p.post_messages
                    agent.create_tasks = p.create_tasks
                    agent.dm_human = p.dm_human
                    agent.use_knowledge = p.use_knowledge
                    agent.read_other_dms = p.read_other_dms
                    agent.use_tools = p.use_tools
                    agent.view_members = p.view_members
                    agent.manage_members = p.manage_members
                    // Allowed channels are every channel not locked for this member: the main
                    // channel is always kept, and any other is kept only when inChannel maps
                    // it to true. A missing entry counts as false, and the locked filter runs
                    // first, so a locked main channel is dropped too.
                    agent.allowed_channels = chans.filter { it.id !in locked }.filter { if (it.id == main) true else inChannel[it.id] ?: false }.map { it.id }
                    app.kageOpenPane = null
                    // A failed save surfaces its message in the section's error line.
                    api.updatePermissions(company, m.id, agent).onFailure { error = it.message }
                }
            }
        }
    }
}

/**
 * The per-assistant card: the assistant's avatar-headed name plus its model line.
 */
@Composable
private fun assistantCard(name: String, model: String) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        KageAgentHeader(
            assistantVisualKind(name),
            name,
            tr("kageForYourself"),
            hasLocalSettings = name.equals("Cerebro", ignoreCase = true),
        )
        Text(model, fontSize = 11.sp, modifier = Modifier.padding(start = 34.dp, top = 1.dp))
    }
}

/**
 * Which avatar an assistant shows, keyed off its name. A name that matches none returns null
 * (a generic mark renders instead).
 */
private fun assistantVisualKind(name: String): KageAgentVisualKind? = when {
    name.equals("Cerebro", ignoreCase = true) -> KageAgentVisualKind.Cerebro
    name.equals("Maker", ignoreCase = true) -> KageAgentVisualKind.Maker
    // Cerebro and Maker need an exact name match, ignoring case. Valentina and Benito match
    // anywhere in the name, and they are checked in this order, so a name holding both resolves to
    // Valentina.
    name.contains("Valentina", ignoreCase = true) -> KageAgentVisualKind.Valentina
    name.contains("Benito", ignoreCase = true) -> KageAgentVisualKind.Benito
    else -> null
}

/**
 * The model line an assistant card shows for the current load phase. Once settled it is explicit
 * about every state: unconfigured, the model, or the provider and model of a "provider-model" id.
 */
private fun assistantModelText(load: KageLoadPhase, model: String?): String? = when (load) {
    KageLoadPhase.GhostRing -> ""
    KageLoadPhase.Error -> tr("kageModelLoadError")
    KageLoadPhase.Loading -> "…"
    KageLoadPhase.Settled -> when {
        // A null, empty or whitespace-only model shows the "none" text instead of a blank line.
        model.isNullOrBlank() -> tr("kageModelNone")
        // A model id with no hyphen is shown whole. Otherwise the text before the first hyphen is
        // the provider and everything after it is the model, e.g. "a-b-c" gives provider "a" and
        // model "b-c".
        !model.contains("-") -> tr("kageModelLine").replace("{model}", model)
        else -> tr("kageModelLineWithProvider").replace("{provider}", model.substringBefore("-")).replace("{model}", model.substringAfter("-"))
    }
}
