package com.syvilix.buzzassistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.HostLookup
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageHostApi
import com.syvilix.buzzassistant.nostr.Keys
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * The company's assistants as their host PCs list them: face, name, what they do, model and
 * effort, whether they are working, and a button to chat with each. Those in [hidden] are left
 * out. "Check again" asks the hosts anew and reloads the member list ([onChanged]).
 *
 * [me], [canEdit] and [canAdd] come from the caller; no host API in this project changes or adds
 * an assistant, so they offer nothing here yet.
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
    val api = remember(http) { KageApi(http) }
    var found by remember { mutableStateOf<HostLookup?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    // A new member list (after a change or "check again") asks the hosts again.
    LaunchedEffect(relayHttp, members) {
        problem = null
        try {
            found = withContext(Dispatchers.IO) { KageHostApi(api).find(relayHttp, keys, members) }
        } catch (e: KageApi.Problem) {
            problem = e.message
        }
    }
    val agents = found?.getAllAgents()?.filter { it.pubkey !in hidden }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            zhEn("🤖 助理 · ${agents?.size ?: "…"}", "🤖 Assistants · ${agents?.size ?: "…"}"),
            fontSize = 15.sp, fontWeight = FontWeight.Bold,
        )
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
                looks.face(a.pubkey, a.picture ?: "", 36)
                Column(Modifier.weight(1f)) {
                    Text(
                        a.name.ifBlank { a.pubkey.take(8) } + if (a.running) zhEn(" · 工作中", " · working") else "",
                        fontSize = 15.sp,
                    )
                    if (a.description.isNotBlank()) Text(a.description, fontSize = 13.sp)
                    // The host name is shown only when several PCs share the assistants.
                    val where = if (hosts.size > 1 && host != null) " · ${host.hostName}" else ""
                    Text(
                        (host?.modelLabel(a.model) ?: a.model ?: zhEn("默认", "Default")) +
                            (a.effort?.let { " · $it" } ?: "") + where,
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                TextButton({ onOpenChat(a.pubkey) }) { Text(zhEn("聊天", "Chat")) }
            }
        }
        problem?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        TextButton({ onRefreshHosts(); onChanged() }, Modifier.padding(top = 2.dp)) {
            Text(zhEn("重新查主机", "Check the hosts again"))
        }
    }
}
