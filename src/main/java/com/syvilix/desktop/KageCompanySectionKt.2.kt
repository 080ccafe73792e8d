package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.KageAgentPerms
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.Lang
import com.syvilix.buzzassistant.Profile
import com.syvilix.buzzassistant.zhEn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// One member row: name (host label when known), role badge, the host's
// "host · last online · offline" line, and the actions the current user may take on this member.
@Composable
private fun memberRow(
    isAgentOf: (KageApi.Member) -> Boolean,
    me: KageApi.Member?,
    hostKeys: MutableState<Set<String>>,
    app: DesktopApp,
    profiles: State<Map<String, Profile>>,
    busy: MutableState<Boolean>,
    permsFor: MutableState<KageApi.Member?>,
    roleFor: MutableState<Pair<KageApi.Member, String>?>,
    removing: MutableState<KageApi.Member?>,
    m: KageApi.Member,
) {
    val isAgent = isAgentOf(m)
    // Agent permissions are only editable for plain members, by someone who can invite.
    val perms = me?.canInvite == true && m.role == "member" && !isAgent
    // Host keys unknown (null) or an agent row → no role change offered.
    val hostKeys = hostKeysOf(hostKeys)
    val roleTo = if (hostKeys != null && !isAgent)
        KageAgentPerms.roleChange(app.keys.pubkeyHex, me?.role, m.pubkey, m.role, hostKeys)
    else null
    // With no current member (me is null), the Remove button is not shown.
    val remove = me?.canRemove(m) == true
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Agent rows never take a host label, so their name always comes from the profile
            // lookup.
            val pc = app.relay.kageHosts.value.pcs[m.pubkey].takeIf { !isAgent }
            // The remember keys include the profile map and Lang.en, so the display name is worked
            // out again when profiles load or the language changes.
            Text(pc?.label ?: remember(profilesOf(profiles), m.pubkey, Lang.en) {
                app.displayName(m.pubkey)
            }, Modifier.weight(1f), fontSize = 15.sp)
            // A plain member that is also an agent shows the "agent" badge. Any other role shows
            // its own name.
            Text(
                roleName(if (isAgent && m.role == "member") "agent" else m.role), fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val pc = app.relay.kageHosts.value.pcs[m.pubkey].takeIf { !isAgent }
        if (pc != null) {
            // The offline check takes the current time in seconds, the same unit as pc.updated.
            val offline = pc.offline(System.currentTimeMillis() / 1000)
            // pc.updated is in epoch seconds, so it is multiplied by 1000 for Date; Locale.ROOT
            // keeps the digit format the same whatever the system locale is.
            val whenTxt = SimpleDateFormat("MM/dd HH:mm", Locale.ROOT).format(Date(pc.updated * 1000))
            Text(
                zhEn("${pc.hostName} · 最后在线 $whenTxt", "${pc.hostName} · last online $whenTxt") +
                    if (offline) zhEn(" · 已离线", " · offline") else "", fontSize = 12.sp,
                color = if (offline) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The action row is drawn only when at least one action applies, so rows with no actions
        // take no extra height.
        if (perms || roleTo != null || remove) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Every action is disabled while busy is set, so only one member change runs at a
            // time.
            if (perms) TextButton({ permsClick(m, permsFor) }, enabled = !isBusy(busy)) {
                Text(zhEn("代办权限", "Agent perms"))
            }
            if (roleTo != null) TextButton({ roleClick(m, roleTo, roleFor) },
                enabled = !isBusy(busy)) {
                // roleTo names the role the member would change to. Any value other than "admin"
                // is labelled as making them a member.
                Text(if (roleTo == "admin") zhEn("设为管理员", "Make admin")
                else zhEn("设为员工", "Make member"), fontSize = 13.sp)
            }
            if (remove) TextButton({ removeClick(m, removing) }, enabled = !isBusy(busy)) {
                Text(zhEn("移除", "Remove"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}
