package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.HostLookup
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageHostApi
import com.syvilix.buzzassistant.KageOffice
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The company's assistants as their host PCs list them: face, name, what they do, model and
 * effort, whether they are working, and a button to chat with each. Those in [hidden] are left
 * out. "Check again" asks the hosts anew and reloads the member list ([onChanged]).
 *
 * [me], [canEdit] and [canAdd] come from the caller. With [canEdit] each assistant gets a look
 * chooser, saved in the company's office event ([KageOffice.save]); no host API in this project
 * changes or adds an assistant otherwise.
 */
@Composable
fun KageAssistantsSection(
    http: OkHttpClient,
    keys: Keys,
    relayHttp: String,
    members: List<KageApi.Member>,
    me: KageApi.Member,
    canEdit: Boolean,
    canAdd: Boolean,
    hidden: Set<String>,
    looks: AgentLooks,
    onRefreshHosts: () -> Unit,
    onOpenChat: (String) -> Unit,
    onChanged: () -> Unit,
) {
    // KageApi is rebuilt only when the client changes.
    val api = remember(http) { KageApi(http) }
    // Null until the first lookup ends, so agents is null and the header shows "…".
    var found by remember { mutableStateOf<HostLookup?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // A new member list (after a change or "check again") asks the hosts again.
    LaunchedEffect(relayHttp, members) {
        // Clears the last error before each lookup. found keeps its old value until the new one
        // arrives, so the list doesn't blank.
        problem = null
        try {
            // Hosts are asked off the main thread.
            found = withContext(Dispatchers.IO) { KageHostApi(api).find(relayHttp, keys, members) }
        } catch (e: KageApi.Problem) {
            // The message shows under the list, and found keeps its previous value.
            problem = e.message
        }
    }
    // Hidden assistants are filtered after the lookup. Null while nothing has loaded.
    val agents = found?.getAllAgents()?.filter { it.pubkey !in hidden }
    val saved by KageOffice.looks.collectAsState()
    val scope = rememberCoroutineScope()
    val art = looks.art()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            zhEn("🤖 助理 · ${agents?.size ?: "…"}", "🤖 Assistants · ${agents?.size ?: "…"}"),
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
        // == true, so the empty note shows only after a lookup, never while found is null.
        if (agents?.isEmpty() == true) {
            Text(
                zhEn("主机电脑上还没有助理", "No host PC lists an assistant yet"),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val hosts = found?.hosts.orEmpty()
        agents?.forEach { a ->
            val host = hosts.firstOrNull { h -> h.agents.any { it.pubkey == a.pubkey } }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // A missing picture is passed on as an empty string.
                looks.face(a.pubkey, a.picture ?: "", 36)
                Column(Modifier.weight(1f)) {
                    // A blank name falls back to the first 8 characters of the pubkey.
                    Text(
                        a.name.ifBlank { a.pubkey.take(8) } + if (a.running) zhEn(" · 工作中", " · working") else "",
                        fontSize = 15.sp,
                    )
                    if (a.description.isNotBlank()) Text(a.description, fontSize = 13.sp)
                    // The host name is shown only when several PCs share the assistants.
                    val where = if (hosts.size > 1 && host != null) " · ${host.hostName}" else ""
                    // Uses the host's label for the model, else the raw model, else "Default".
                    // Effort is appended only when set.
                    Text(
                        (host?.modelLabel(a.model) ?: a.model ?: zhEn("默认", "Default")) +
                            (a.effort?.let { " · $it" } ?: "") + where,
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // saved comes from KageOffice.looks, so the chooser reflects the stored look for
                // this assistant.
                if (canEdit) LookChooser(KageOffice.lookIn(saved, a.pubkey, a.name), art) { look ->
                    scope.launch {
                        // Success sets problem to null, clearing an earlier error. A Problem shows
                        // its own message. Anything else is logged and shown as a generic retry
                        // note.
                        problem = try {
                            withContext(Dispatchers.IO) {
                                // save gets a change to apply to the office event. A null look
                                // sets the assistant back to default.
                                KageOffice.save(api, relayHttp, keys, members) { KageOffice.with(it, a.pubkey, look) }
                            }
                            null
                        } catch (e: KageApi.Problem) {
                            e.message
                        } catch (e: Exception) {
                            ErrorLog.write("KAGE assistant look not saved", e)
                            zhEn("办公室角色没存上，请稍后再试", "The office character wasn't saved, please try again later")
                        }
                    }
                }
                TextButton({ onOpenChat(a.pubkey) }) { Text(zhEn("聊天", "Chat")) }
            }
        }
        problem?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // Reloading the member list gives a new members value, which reruns the host lookup above.
        TextButton({ onRefreshHosts(); onChanged() }, Modifier.padding(top = 2.dp)) {
            Text(zhEn("重新查主机", "Check the hosts again"))
        }
    }
}

/** The look an assistant is drawn with in the office: its name and picture, and a menu of the offered ones. */
@Composable
private fun LookChooser(look: String?, art: OfficeArt, onPick: (String?) -> Unit) {
    // Whether the look menu is open.
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) {
            // The picture appears only when the art has one for this look.
            look?.let { lookPicture(art, it) }?.let { Image(it, null, Modifier.size(20.dp)) }
            Text(look?.let { Office.lookLabel(it) } ?: zhEn("角色", "Look"))
        }
        DropdownMenu(open, { open = false }) {
            // Default passes null, dropping the saved look.
            DropdownMenuItem({ Text(zhEn("默认", "Default")) }, { open = false; onPick(null) })
            val offered = Office.pickOrder()
            // A disabled row, so an empty list still explains itself.
            if (offered.isEmpty()) DropdownMenuItem({ Text(zhEn("没有可选的角色", "No characters to choose from")) }, {}, enabled = false)
            for (l in offered) {
                DropdownMenuItem({ Text(Office.lookLabel(l)) }, { open = false; onPick(l) },
                    leadingIcon = lookPicture(art, l)?.let { img -> { Image(img, null, Modifier.size(24.dp)) } })
            }
        }
    }
}

/** A look's picture: a sheet's first idle frame, as the office stands it, else the whole picture. */
private fun lookPicture(art: OfficeArt, look: String): ImageBitmap? = art.person(look)?.let { sheet ->
    Office.SIDES[look]?.let { side -> side.idle.firstOrNull()?.let { art.frame(sheet, side, it) } } ?: sheet
}
