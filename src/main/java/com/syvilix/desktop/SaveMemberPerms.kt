package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageAgentPerms
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.KageTopicPerms
import com.syvilix.buzzassistant.ui.PermsChoice
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Save one member's permissions from the "configure permissions" dialog. The assistant's
 * permissions (if any) are published first, then the member's. Channel changes are worked out by
 * KagePerms.channelOps and applied via [runFailedChannelOps]; any channel that reports it failed is
 * named so the manager knows which changes didn't take.
 */
suspend fun saveMemberPerms(
    agent: KageAgentPerms?,
    app: DesktopApp,
    perms: KagePerms,
    member: KageApi.Member,
    choices: List<PermsChoice>,
    mainChannel: String,
    inChannel: Map<String, Set<String>>,
    locked: Map<String, Boolean>,
    errorState: MutableState<String?>,
    api: KageApi,
    company: Company,
) {
    // The assistant's permissions go out before the member's; if they fail, nothing else is
    // published and no channel is touched.
    if (agent != null) {
        val (okA, msgA) = app.relay.publishAgentPerms(agent)
        if (!okA) {
            errorState.value = zhEn("助理设定权限没存成：$msgA",
                "Assistant permissions not saved: $msgA")
            return
        }
    }
    // A failed publish stops here, so channel changes are only attempted once the member's
    // permissions are stored.
    val (ok, msg) = app.relay.publishPerms(perms)
    if (!ok) {
        errorState.value = zhEn("权限没存成：$msg", "Permissions not saved: $msg")
        return
    }
    // Only the choice ids are passed on; labels are looked up again below to name failed channels,
    // falling back to the first 8 characters of the id.
    val ops = KagePerms.channelOps(member.pubkey, perms.channels, choices.map { it.id },
        mainChannel, inChannel, locked.keys)
    // Channel changes run on the IO dispatcher; partial failure is reported, not rolled back, and
    // topic sync still runs.
    val failed = withContext(Dispatchers.IO) { runFailedChannelOps(api, company, app, member, ops) }
    if (failed.isNotEmpty()) {
        errorState.value = zhEn("这些频道没改成：", "These channels weren't changed: ") +
            failed.entries.joinToString("；") { (id, why) ->
                val label = choices.firstOrNull { it.id == id }?.label ?: id.take(8)
                "$label（$why）"
            }
    }
    // keep topic permissions in step with what was just saved — best-effort
    runCatching { KageTopicPerms.sync(app.relay, api, company.relayHttp, app.keys) }
}
