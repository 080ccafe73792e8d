package com.syvilix.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.CompanyChannel
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageStart
import com.syvilix.buzzassistant.StaffDm
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.zhEn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The other joined companies, to switch to or forget, and a way to the start page to join one more. */
@Composable
internal fun KageCompanyList(app: DesktopApp) {
    // Read once. Forget hands back the new list, which replaces it.
    var list by remember { mutableStateOf(KageCompanies.list(app.prefs)) }
    // Companies are matched by relay host; the current one is left out.
    list.filter { it.relayHost != Company.current.relayHost }.forEach { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${c.name} · ${c.relayHost}", Modifier.weight(1f), fontSize = 14.sp)
            TextButton(onClick = { app.kageSwitch(c) }) { Text(zhEn("切换", "Switch")) }
            TextButton(onClick = { list = app.kageStart().forget(c) }) { Text(zhEn("忘记", "Forget"), color = MaterialTheme.colorScheme.error) }
        }
    }
    // This company's key stays, so it is one Switch away afterwards.
    TextButton(onClick = { app.kageLeave() }) { Text(zhEn("加入另一家公司", "Join another company")) }
}

/** Name and about beside the photo, published the way the photo is (the picture kept). */
@Composable
internal fun MyProfileRows(app: DesktopApp) {
    val scope = rememberCoroutineScope()
    val me = app.relay.profiles.collectAsState().value[app.keys.pubkeyHex]
    // Keyed on my profile, so the fields follow it once it loads or another device changes it.
    var name by remember(me) { mutableStateOf(me?.name ?: app.displayName(app.keys.pubkeyHex)) }
    var about by remember(me) { mutableStateOf(me?.about.orEmpty()) }
    var busy by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // Input past KageStart.MAX_NAME is cut as it comes in, pasted text included.
    OutlinedTextField(name, { name = it.take(KageStart.MAX_NAME) }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(zhEn("名字", "Name")) })
    OutlinedTextField(about, { about = it }, Modifier.fillMaxWidth(), label = { Text(zhEn("简介", "About")) })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Button(onClick = {
            busy = true
            scope.launch {
                // kageCall gives null on success, so Saved shows only then. Busy clears on either
                // outcome.
                note = kageCall("KAGE profile") {
                    // The name is trimmed and the about sent as typed. The current picture is
                    // passed back so saving these two keeps it; it is null while my profile has
                    // not loaded.
                    KageApi(app.http).publishProfile(Company.current.relayHttp, app.keys, name.trim(), about, me?.picture)
                } ?: zhEn("已存", "Saved")
                busy = false
            }
        }, enabled = !busy && name.isNotBlank()) { Text(zhEn("存名字和简介", "Save name and about")) }
        note?.let { Text(it, Modifier.padding(start = 8.dp), fontSize = 13.sp) }
    }
}

/** Runs a KAGE API call on IO: null when it went through, else the text to show. */
internal suspend fun kageCall(what: String, work: () -> Unit): String? = try {
    withContext(Dispatchers.IO) { work() }
    null
} catch (e: KageApi.Problem) {
    e.message
} catch (e: Exception) {
    ErrorLog.write("$what failed", e)
    zhEn("出错了：${e.message}", "Something went wrong: ${e.message}")
}

/** Makes a channel, then puts it in the sidebar at once. */
internal suspend fun newChannel(app: DesktopApp, name: String): String? = kageCall("KAGE new channel") {
    // The sidebar is told only after createChannel returns. If it throws, kageCall returns its
    // text and the sidebar is untouched. The API gets the name as typed, the sidebar the trimmed
    // one.
    val id = KageApi(app.http).createChannel(Company.current.relayHttp, app.keys, name)
    app.relay.channelCreated(id, name.trim())
}

internal suspend fun renameChannel(app: DesktopApp, id: String, name: String): String? = kageCall("KAGE rename channel") {
    KageApi(app.http).renameChannel(Company.current.relayHttp, app.keys, id, name)
    // As with a new channel, the sidebar changes only once the rename went through.
    app.relay.channelRenamed(id, name.trim())
}

internal suspend fun deleteChannel(app: DesktopApp, id: String): String? = kageCall("KAGE delete channel") {
    KageApi(app.http).deleteChannel(Company.current.relayHttp, app.keys, id)
    // Removed locally only after the delete went through.
    app.relay.channelGone(id)
}

/** The company's channels, with New, Rename and Delete for the owner and admins; for the owner, the staff DMs. */
@Composable
internal fun KageChannelRows(app: DesktopApp) {
    val scope = rememberCoroutineScope()
    val api = remember { KageApi(app.http) }
    // A counter: each increment re-runs the load below.
    var loads by remember { mutableStateOf(0) }
    var chans by remember { mutableStateOf<List<CompanyChannel>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<Pair<String, String>?>(null) }
    var deleting by remember { mutableStateOf<CompanyChannel?>(null) }
    val role = app.relay.kageRoles.collectAsState().value[app.keys.pubkeyHex]
    // The relay decides; these are the roles it lets change channels, read afresh as the list opens.
    val staff = role == "owner" || role == "admin"
    LaunchedEffect(Unit) { app.refreshKageHosts() }
    LaunchedEffect(loads) {
        try {
            // Only a KageApi.Problem is caught. Chans then keeps its last value, so a first
            // failure leaves it null and shows "…".
            chans = withContext(Dispatchers.IO) { loadChannels(api, Company.current, app) }
        } catch (e: KageApi.Problem) {
            error = e.message
        }
    }
    // One change at a time; its problem, if any, shows under the list, which then loads again.
    fun change(work: suspend () -> String?) {
        busy = true
        error = null
        // Error becomes null on success. Loads++ runs either way, so the list reloads after a
        // failed change too.
        scope.launch { error = work(); busy = false; loads++ }
    }
    Text(zhEn("公司的频道", "The company's channels"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    chans?.forEach { c ->
        val edit = renaming?.takeIf { it.first == c.id }
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (edit != null) {
                OutlinedTextField(edit.second, { renaming = c.id to it }, Modifier.weight(1f), singleLine = true)
                // The field closes before the call. Edit.second is the draft as it stood at the
                // click.
                TextButton({ renaming = null; change { renameChannel(app, c.id, edit.second) } },
                    enabled = !busy && edit.second.isNotBlank()) { Text(zhEn("存", "Save")) }
                TextButton({ renaming = null }) { Text(zhEn("取消", "Cancel")) }
            } else {
                Text("# ${c.name}", Modifier.weight(1f), fontSize = 14.sp)
                if (staff) TextButton({ renaming = c.id to c.name }, enabled = !busy) { Text(zhEn("改名", "Rename")) }
                // The main channel, Config.CHANNEL, never gets a Delete button.
                if (staff && c.id != Config.CHANNEL) TextButton({ deleting = c }, enabled = !busy) {
                    Text(zhEn("删除", "Delete"), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    } ?: Text("…", fontSize = 14.sp)
    if (staff) Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(name, { name = it }, Modifier.weight(1f), singleLine = true, label = { Text(zhEn("新频道名", "New channel name")) })
        // The name is copied and the field emptied before the call starts, so the call uses the
        // copy and the field is ready at once.
        Button({ val n = name; name = ""; change { newChannel(app, n) } }, Modifier.padding(start = 8.dp),
            enabled = !busy && name.isNotBlank()) { Text(zhEn("新建", "New")) }
    }
    error?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    deleting?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton({ deleting = null; change { deleteChannel(app, c.id) } }) { Text(zhEn("删除", "Delete")) } },
            dismissButton = { TextButton({ deleting = null }) { Text(zhEn("取消", "Cancel")) } },
            title = { Text(zhEn("删除频道「${c.name}」？", "Delete the channel “${c.name}”?")) },
            text = { Text(zhEn("频道和里面的消息大家都看不到了。", "Nobody will see the channel or its messages any more.")) },
        )
    }
    // Only the owner sees staff DMs; an admin can change channels but not see these.
    if (role == "owner") StaffDmRows(app, api)
}

/** The owner's view of the staff's DMs; a click shows one's messages, read-only. */
@Composable
private fun StaffDmRows(app: DesktopApp, api: KageApi) {
    var dms by remember { mutableStateOf<List<StaffDm>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var open by remember { mutableStateOf<StaffDm?>(null) }
    LaunchedEffect(Unit) {
        // Dms is set inside the work, so it stays null on failure. Error is null on success.
        error = kageCall("KAGE staff DMs") { dms = api.staffDms(Company.current.relayHttp, app.keys) }
    }
    Text(zhEn("员工 DM", "Staff DMs"), Modifier.padding(top = 8.dp), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    dms?.forEach { d ->
        Text(d.members.joinToString(", ") { app.displayName(it) },
            Modifier.fillMaxWidth().clickable { open = d }.padding(vertical = 4.dp), fontSize = 14.sp)
    }
    // Only once loaded: null, whether loading or failed, shows nothing here.
    if (dms?.isEmpty() == true) Text(zhEn("还没有", "None yet"), fontSize = 13.sp)
    error?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    open?.let { d ->
        var msgs by remember(d) { mutableStateOf<List<Event>?>(null) }
        var failed by remember(d) { mutableStateOf<String?>(null) }
        LaunchedEffect(d) { failed = kageCall("KAGE staff DM messages") { msgs = api.staffDmMessages(Company.current.relayHttp, app.keys, d.id) } }
        AlertDialog(
            onDismissRequest = { open = null },
            confirmButton = { TextButton({ open = null }) { Text(zhEn("关闭", "Close")) } },
            title = { Text(d.members.joinToString(", ") { app.displayName(it) }) },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    failed?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                    if (msgs == null && failed == null) Text("…")
                    msgs?.forEach { Text("${app.displayName(it.pubkey)}: ${app.present(it).body}", Modifier.padding(vertical = 2.dp), fontSize = 13.sp) }
                    if (msgs?.isEmpty() == true) Text(zhEn("没有消息", "No messages"), fontSize = 13.sp)
                }
            },
        )
    }
}
