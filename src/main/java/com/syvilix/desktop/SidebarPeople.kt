package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.zhEn

/** Every assistant this program has heard of, before the archive and the permissions. */
internal fun DesktopApp.knownAgents(): Set<String> = relay.agentProfiles.value + Config.KNOWN_NAMES.keys

/** The channels besides the main one that the user's permissions let them open; with no permissions published, all. */
internal fun DesktopApp.openChannels(channels: Map<String, String>): Map<String, String> {
    val roles = relay.kageRoles.value
    // With no permissions published for the user, mine is null, so the `!= false` check below
    // keeps every channel.
    val mine = KagePerms.latest(relay.permEvents.value, KagePerms.trusted(roles))[keys.pubkeyHex]
    // The main channel is always left out; a channel stays only if canOpen is true or there is no
    // permission entry to ask.
    return channels.filterKeys { it != Config.CHANNEL && mine?.canOpen(roles[keys.pubkeyHex], it, Config.CHANNEL) != false }
}

/** The sidebar's colleagues among [members]: not the user, host PCs, removed members or assistants the permissions hide. */
internal fun DesktopApp.colleagues(members: Set<String>): List<String> {
    val me = keys.pubkeyHex
    val roles = relay.kageRoles.value
    val hidden = relay.hiddenByPerms(knownAgents())
    // kept is the permissions' own verdict on who the user sees, given roles, host PCs, removed
    // members and hidden assistants.
    val kept = KagePerms.colleagues(me, roles, relay.kageHosts.value.pcs.keys, relay.removed.value, hidden)
    // An assistant that a host PC runs is on no member list, so only the permissions judge it.
    return (members - me - hidden).filter { it !in roles || it in kept }
}

/** The search field above the colleagues: it narrows the colleague and group-DM rows to the names that hold it. */
@Composable
internal fun DmSearchField(query: MutableState<String>) {
    val scheme = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp).clip(RoundedCornerShape(8.dp))
        .background(scheme.surfaceContainerHigh).padding(horizontal = 10.dp, vertical = 6.dp)) {
        // The hint is drawn under the field in the same Box and only while the query is empty, so
        // typing replaces it.
        if (query.value.isEmpty()) Text(zhEn("🔍 找同事", "🔍 Find a colleague"), color = scheme.onSurfaceVariant, fontSize = 13.sp)
        BasicTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = scheme.onSurface, fontSize = 13.sp), cursorBrush = SolidColor(scheme.primary))
    }
}
