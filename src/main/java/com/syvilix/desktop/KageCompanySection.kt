/*
 * Builds the desktop screen that shows the current company's people, assistants and host PCs, and
 * the actions the signed-in user may take on them. Member data is fetched from KageApi on
 * Dispatchers.IO whenever the `loads` counter changes, and further effects then look up the host
 * PCs and, when a permissions dialog opens, the channel admins. Each recomposition filters the
 * loaded members through KagePerms into people, assistant and host groups, which MemberRow draws.
 * Row buttons only set shared MutableStates (permsFor, roleFor, removing), and the dialogs after
 * the main Column show while those are non-null. Confirmations launch suspend helpers on the
 * composable's scope with `busy` and `error`, and `loads` is handed to the helpers that change
 * membership.
 */
package com.syvilix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.ui.AgentLooks
import com.syvilix.buzzassistant.ui.OfficeArt
import com.syvilix.buzzassistant.zhEn
import java.awt.Desktop
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.imageio.ImageIO
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.CompanyChannel
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.HostAgent
import com.syvilix.buzzassistant.KageAgentPerms
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.Lang
import com.syvilix.buzzassistant.Profile
import com.syvilix.buzzassistant.ui.KageAssistantsSection
import com.syvilix.buzzassistant.ui.KagePermsDialog
import com.syvilix.buzzassistant.ui.MyAvatarRow
import com.syvilix.buzzassistant.ui.PermsChoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Top-level helpers for the company section: role labels, opening WhatsApp
// invites, the agent looks and photo handling.

internal fun roleName(role: String?): String = when (role) {
    "member" -> zhEn("成员", "Member")
    "admin" -> zhEn("管理员", "Admin")
    "agent" -> zhEn("助理", "Assistant")
    "owner" -> zhEn("老板", "Owner")
    else -> "…"
}

// Opens a WhatsApp share link with the text; failures are logged and returned.
internal fun openWhatsApp(text: String): Result<Unit> = runCatching {
    // URLEncoder form-encodes spaces as "+", which would reach WhatsApp as literal plus signs, so
    // each "+" becomes "%20". A real "+" in the text is already encoded as "%2B" and is left
    // alone. For example, "Join us" becomes "Join+us" and then "Join%20us". Desktop.getDesktop()
    // and browse() throw when the platform cannot open a browser, and runCatching turns that into
    // a failed Result.
    Desktop.getDesktop().browse(URI("https://wa.me/?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")))
}.onFailure { ErrorLog.write("KAGE invite: WhatsApp did not open", it) }

/**
 * Keyed on `app`, so every recomposition gets the same AgentLooks until the app object changes.
 * The three lambdas are composable and run in the caller's composition. The avatar lambda uses an
 * empty key when `pk` is null and then has no profile picture to fall back on.
 */
@Composable
internal fun rememberAgentLooks(app: DesktopApp): AgentLooks = remember(app) {
    // The photo picker, the avatar slot and the office art (for the look chooser's pictures; empty
    // until it has loaded) are filled.
    AgentLooks(
        { onAttached -> rememberAgentLooksPicker(onAttached) },
        { pk, picture, size ->
            val profiles by app.relay.profiles.collectAsState()
            // Fall back to the profile picture when none is given.
            Avatar(app, pk ?: "", picture.ifBlank { null } ?: pk?.let { profiles[it]?.picture }, size)
        },
        { rememberOfficeArt() ?: remember { OfficeArt({ null }) } }
    )
}

/**
 * Turns a picked file into a square JPEG avatar. Any failure, including a file ImageIO cannot
 * decode (read returns null), is logged and yields null rather than throwing to the caller.
 */
fun agentPhoto(file: File): com.syvilix.buzzassistant.ui.PickedPhoto? = try {
    val img = ImageIO.read(file) ?: throw IllegalArgumentException("not an image")
    // The output side is the shorter edge capped at 512. A 1200×800 image gives side 512, and a
    // 300×400 image keeps side 300 with no upscaling.
    val side = minOf(img.width, img.height).coerceAtMost(512) // centre-crop
    // TYPE_INT_RGB has no alpha channel, so transparent source pixels are flattened into the
    // opaque output.
    val out = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
    out.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        val s = minOf(img.width, img.height)
        // Copies the centred square of side `s` into the side×side target. For 1200×800, s is 800
        // and the source box runs x 200..1000, y 0..800, scaled down to 512×512.
        drawImage(img, 0, 0, side, side, (img.width - s) / 2, (img.height - s) / 2, (img.width + s) / 2, (img.height + s) / 2, null)
        // Releases the Graphics2D before the image is encoded.
        dispose()
    }
    // The Graphics work is finished before this point, so the encoded bytes contain the fully
    // drawn square.
    val bytes = ByteArrayOutputStream().use { ImageIO.write(out, "jpg", it); it.toByteArray() }
    // Verify the javax.imageio round-trip yielded a well-formed JPEG.
    val jpeg = com.syvilix.buzzassistant.JpegClean.clean(bytes)
        ?: throw IllegalStateException("JPEG not well-formed")
    // The cleaned bytes are decoded again through Skia, so the preview bitmap shows exactly the
    // bytes that will be kept.
    com.syvilix.buzzassistant.ui.PickedPhoto(jpeg, org.jetbrains.skia.Image.makeFromEncoded(jpeg).toComposeImageBitmap())
} catch (e: Exception) {
    // Only the exception message is logged, not the stack trace.
    com.syvilix.buzzassistant.ErrorLog.write("KAGE agent photo unreadable: ${e.message}")
    null
}

/**
 * Role given to assistants that are added to the list from outside the member list (see the
 * companyAssistants call).
 */
private const val AGENT_ROLE = "agent"

/**
 * Renders the company section. `members` stays null until the first load succeeds, and most
 * derived values treat null as "still loading". `busy` disables the action buttons while one
 * request is in flight. Each dialog is open exactly while its MutableState is non-null.
 */
@Composable
fun KageCompanySection(app: DesktopApp) {
  val scope = rememberCoroutineScope()
  val company = Company.current
  // Remembered without keys, so the same KageApi and its app.http client are used for the whole
  // life of this composable.
  val api = remember { KageApi(app.http) }

  val profiles = app.relay.profiles.collectAsState()
  val members = remember { mutableStateOf<List<KageApi.Member>?>(null) }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val sent = remember { mutableStateOf<String?>(null) }
  val removing = remember { mutableStateOf<KageApi.Member?>(null) }
  // Reload counter. Incrementing it restarts the member load, and through the changed members also
  // the host lookup.
  val loads = remember { mutableStateOf(0) }
  val permsFor = remember { mutableStateOf<KageApi.Member?>(null) }
  val permEvents by app.relay.permEvents.collectAsState()
  val relayChannels by app.relay.channels.collectAsState()
  val hostAgents = remember { mutableStateOf<List<HostAgent>>(emptyList()) }
  val hostKeys = remember { mutableStateOf<Set<String>?>(null) }
  val roleFor = remember { mutableStateOf<Pair<KageApi.Member, String>?>(null) }
  val chanAdmins = remember { mutableStateOf<Map<String, Set<String>>?>(null) }
  val companyChans = remember { mutableStateOf<List<CompanyChannel>?>(null) }

  // 打开某人的权限页时，取频道管理员；老板另外取公司频道
  LaunchedEffect(permsFor.value) {
    // Both values are cleared first, so a dialog for another member never shows the previous
    // member's channels. Changing permsFor cancels and restarts this effect.
    chanAdmins.value = null
    companyChans.value = null
    if (permsFor.value == null) return@LaunchedEffect
    // Depends on members already being loaded. If they are not, or the user is not found, no
    // company channel list is fetched.
    val myRole = members.value?.firstOrNull { it.pubkey == app.keys.pubkeyHex }?.role
    if (myRole == "owner") {
      // A KageApi.Problem leaves companyChans null, and the dialog then falls back to the relay's
      // channel map (see `chans`).
      companyChans.value = try {
        withContext(Dispatchers.IO) { loadChannels(api, company, app) }
      } catch (_: KageApi.Problem) { null }
    }
    // `keys` is a Set, so adding Config.CHANNEL does not duplicate the main channel when the relay
    // already lists it.
    val ids = relayChannels.keys + Config.CHANNEL
    chanAdmins.value = try {
      withContext(Dispatchers.IO) { loadChannelAdmins(api, company, app, ids) }
    } catch (_: KageApi.Problem) { null }
  }

  // 成员变了就重查主机和主机上的助理
  LaunchedEffect(loads.value, members.value) {
    // Does nothing until members exist, and reruns after each reload or change of the member list.
    val ms = members.value ?: return@LaunchedEffect
    val found = try {
      withContext(Dispatchers.IO) { findHost(api, company, app, ms) }
    } catch (_: KageApi.Problem) { null }
    // If the lookup fails, the host agents become empty and hostKeys stays null, which keeps
    // role-change buttons hidden in MemberRow.
    hostAgents.value = found?.getAllAgents() ?: emptyList()
    // Host keys include both confirmed hosts and candidates.
    hostKeys.value = found?.let { f -> f.hosts.map { it.pubkey }.toSet() + f.candidates.map { it.pubkey } }
  }

  val officeSaved = remember { mutableStateOf<Boolean?>(null) }
  val packSent = remember { mutableStateOf<String?>(null) }

  // A failed load reports its message in `error` and keeps whatever member list was shown before.
  LaunchedEffect(loads.value) {
    try {
      members.value = withContext(Dispatchers.IO) { loadMembers(api, company, app) }
    } catch (e: KageApi.Problem) {
      error.value = e.message
    }
  }

  // Null while members are loading, or when the user's own key is not in the list. Null hides
  // invite, assistants and owner-only controls.
  val me = members.value?.firstOrNull { it.pubkey == app.keys.pubkeyHex }
  val agentPerms = KageAgentPerms.allowed(
    app.keys.pubkeyHex,
    (members.value ?: emptyList()).associate { it.pubkey to it.role },
    permEvents
  )
  // Recomputed on every recomposition from the owners' keys, the relay host and the user's key. It
  // gates both office rows below.
  val ours = Company.officeAllowed(
    (members.value ?: emptyList()).filter { it.role == "owner" }.map { it.pubkey },
    company.relayHost,
    app.keys.pubkeyHex
  )
  val agentProfiles by app.relay.agentProfiles.collectAsState()
  // associate keeps the last role if a pubkey appears twice.
  val roleMap = (members.value ?: emptyList()).associate { it.pubkey to it.role }
  // Null while members are missing. It is also null for a restricted member until hostKeys
  // arrives, so such a member never briefly sees an unfiltered list. A user whose own role is
  // unknown counts as unrestricted.
  val listed = members.value?.let { ms ->
    val restricted = roleMap[app.keys.pubkeyHex]?.let { !KagePerms.unrestricted(it) } ?: false
    // 受限成员要等主机名单查到才列出
    if (restricted && hostKeys.value == null) {
      null
    } else {
      // Host keys come from both the lookup and the relay's kageHosts, minus any key with an agent
      // profile, so a key is never treated as both host and assistant.
      val keep = KagePerms.companyList(
        app.keys.pubkeyHex,
        roleMap,
        permEvents,
        ms.map { it.pubkey },
        agentProfiles + hostAgents.value.map { it.pubkey } + (app.relay.kageHosts.value.agents ?: emptySet()),
        ((hostKeys.value ?: emptySet()) + app.relay.kageHosts.value.hosts) - agentProfiles
      ).toSet()
      // 名单外能看到的助理按 agent 角色补进来
      ms.filter { it.pubkey in keep } + KagePerms.companyAssistants(
        app.keys.pubkeyHex,
        roleMap,
        permEvents,
        ms.map { it.pubkey },
        hostAgents.value.map { it.pubkey } + (app.relay.kageHosts.value.agents ?: emptySet()),
        ((hostKeys.value ?: emptySet()) + app.relay.kageHosts.value.hosts) - agentProfiles
      ).map { KageApi.Member(it, AGENT_ROLE) }
    }
  }

  // Everything in this Column reads the state above. The dialogs are drawn after it, outside the
  // Column.
  Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.Start
  ) {
    // The upload callback runs on Dispatchers.IO and receives the picked photo.
    MyAvatarRow(app.keys.pubkeyHex, app.displayName(app.keys.pubkeyHex), rememberAgentLooks(app)) { photo ->
      withContext(Dispatchers.IO) { uploadPhoto(app, company, photo, api) }
    }
    MyProfileRows(app)

    // A member counts as an assistant if any of three sources knows the key: agent profiles, host
    // agents found by the lookup, or the relay's kageHosts agents.
    val isAgentOf: (KageApi.Member) -> Boolean = { m ->
      m.pubkey in agentProfiles ||
        hostAgents.value.any { it.pubkey == m.pubkey } ||
        app.relay.kageHosts.value.agents?.contains(m.pubkey) == true
    }
    // While `listed` is null all three groups are empty, so no rows are drawn.
    val (people, agentRows, hostRows) = listed?.let {
      KagePerms.companyGroups(
        it,
        { m: KageApi.Member -> m.pubkey },
        isAgentOf,
        ((hostKeys.value ?: emptySet()) + app.relay.kageHosts.value.hosts) - agentProfiles
      )
    } ?: Triple(emptyList<KageApi.Member>(), emptyList<KageApi.Member>(), emptyList<KageApi.Member>())

    Text("🏢 ${company.name}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    val roleName = roleName(me?.role)
    // The count covers only the people group, not assistants or host PCs, and shows "…" while the
    // list is unknown.
    val n = if (listed != null) people.size.toString() else "…"
    Text(
      zhEn(
        "你是 $roleName · 成员 $n · 服务器 ${company.relayHost}（公司自己的）",
        "Your role: $roleName · $n members · Server ${company.relayHost} (your company's own)"
      ),
      fontSize = 13.sp,
      color = MaterialTheme.colorScheme.onSurfaceVariant
    )

    people.forEach {
      MemberRow(isAgentOf, me, hostKeys, app, profiles, busy, permsFor, roleFor, removing, it)
    }

    // Assistants get only a count here, not rows.
    if (agentRows.isNotEmpty()) {
      Text(
        zhEn(
          "🤖 ${agentRows.size} 位助理在侧栏「助理」里",
          "🤖 ${agentRows.size} assistants are under 「Assistants」 in the sidebar"
        ),
        modifier = Modifier.padding(top = 10.dp),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }

    // Host PCs use the same MemberRow, which adds the PC label and online status.
    if (hostRows.isNotEmpty()) {
      Text(
        zhEn("🖥 主机电脑 · ${hostRows.size}", "🖥 Host PCs · ${hostRows.size}"),
        modifier = Modifier.padding(top = 10.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold
      )
      hostRows.forEach {
        MemberRow(isAgentOf, me, hostKeys, app, profiles, busy, permsFor, roleFor, removing, it)
      }
    }

    if (ours) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Column(modifier = Modifier.weight(1f)) {
          Text(zhEn("办公室", "Office"), fontSize = 15.sp)
          Text(
            if (members.value != null && !ours) {
              zhEn(
                "办公室只给 KAGE 自己公司用，客户公司没有",
                "The office is only for KAGE's own company, not client companies"
              )
            } else if (me?.role == "owner") {
              // Text for owners, who are the only ones allowed to flip the switch.
              zhEn(
                "办公室地图、电脑排程、额度、内存；全公司一起开关",
                "Office map, PC schedules, usage limits, memory; turned on or off for the whole company"
              )
            } else {
              zhEn(
                "办公室地图、电脑排程、额度、内存（老板才能改）",
                "Office map, PC schedules, usage limits, memory (only the owner can change this)"
              )
            },
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
        }
        // Shows the saved choice once one exists, and the company's stored setting before that.
        // `busy` is set before the launch, so the switch and other buttons are disabled while the
        // save runs.
        Switch(
          checked = ours && (officeSaved.value ?: company.office),
          onCheckedChange = { on ->
            busy.value = true
            error.value = null
            scope.launch { saveOfficeSetting(on, app, company, officeSaved, error, busy) }
          },
          enabled = ours && me?.role == "owner" && !busy.value
        )
      }
    }

    // Appears only after a save has returned a value. The change is described as taking effect on
    // reopen, not immediately.
    officeSaved.value?.let {
      Text(
        zhEn(
          "已存，重新打开 KAGE 后${if (it) "出现" else "拿掉"}办公室",
          "Saved. The office will ${if (it) "appear" else "be removed"} after you reopen KAGE"
        ),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
    }

    // Shown only when the office is allowed and the user is the office owner.
    if (ours && Company.isOfficeOwner(app.keys.pubkeyHex)) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Column(modifier = Modifier.weight(1f)) {
          Text(zhEn("大楼包", "Building pack"), fontSize = 15.sp)
          Text(
            packSent.value ?: zhEn(
              "两层楼的图、房间名、人物图（pack.py --bundle 出的 zip）；全公司的 KAGE 6 小时内换上",
              "The two floors' pictures, room names and characters (the zip from pack.py --bundle); every KAGE in the company has it within 6 hours"
            ),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
          )
        }
        // The picker offers zip files. Only the first chosen file is used, and a cancelled or
        // empty choice changes nothing.
        TextButton(
          onClick = {
            NativeFiles.pick(null, zhEn("选大楼包", "Choose the building pack"), listOf("Zip" to "*.zip")) { files ->
              val file = files.firstOrNull() ?: return@pick
              // busy and error are set before the launch, so no second pick can start meanwhile.
              busy.value = true
              error.value = null
              // The published pack's text replaces the default description, so the result of the
              // send shows in its place.
              scope.launch { publishOfficePack(app, company, listOf(file), packSent, error, busy) }
            }
          },
          enabled = !busy.value
        ) { Text(zhEn("选文件", "Choose file")) }
      }
    }

    // Clears the previous invite text before asking for a new one, so an old link never shows as
    // the result of this send.
    if (me?.canInvite == true) {
      Button(
        onClick = {
          busy.value = true
          error.value = null
          sent.value = null
          scope.launch { copyInvite(company, api, app, sent, error, busy) }
        },
        enabled = !busy.value
      ) { Text(zhEn("发邀请到 WhatsApp", "Send an invite via WhatsApp")) }
    }

    // The invite is shown selectable as a fallback for when the WhatsApp link does not open.
    sent.value?.let {
      Text(
        zhEn(
          "已复制，WhatsApp 打不开就直接贴给对方：",
          "Copied. If WhatsApp doesn't open, paste it to them directly:"
        ),
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant
      )
      SelectionContainer {
        Text(it, fontSize = 13.sp)
      }
    }

    // A single shared error line that any of the actions above may set.
    error.value?.let {
      Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }

    // Visible to users who can invite, or who hold the permission to edit or add assistants.
    if (me != null && (me.canInvite || agentPerms.edit || agentPerms.add)) {
      Column(modifier = Modifier.padding(top = 12.dp)) {
        // The final callback bumps `loads`, so changes made in the assistants section refetch
        // members and hosts.
        KageAssistantsSection(
          app.http,
          app.keys,
          company.relayHttp,
          members.value ?: emptyList(),
          me,
          agentPerms.edit,
          agentPerms.add,
          KagePerms.hiddenFor(
            app.keys.pubkeyHex,
            (members.value ?: emptyList()).associate { it.pubkey to it.role },
            permEvents,
            hostAgents.value.map { it.pubkey }
          ),
          rememberAgentLooks(app),
          { app.refreshKageHosts() },
          { pubkey -> app.openChat(pubkey) },
          { loads.value = loads.value + 1 }
        )
      }
    }
  }

  // Open while a member is chosen for permission editing. Closing it only clears permsFor.
  permsFor.value?.let { m ->
    val trusted = KagePerms.trusted((members.value ?: emptyList()).associate { it.pubkey to it.role })
    val main = Config.CHANNEL
    val cc = companyChans.value
    // The main channel always comes first, named by the relay or "general". The owner's company
    // channel list is used when loaded, otherwise the relay's channel map, and both exclude the
    // main id.
    val chans = listOf(PermsChoice(main, app.relay.mainChannelName.value ?: "general")) +
      (cc?.filter { it.id != main }?.map { PermsChoice(it.id, it.name) }
        ?: relayChannels.filterKeys { it != main }.map { PermsChoice(it.key, it.value) })
    // For ids present in both maps, the company channel member list wins, because map plus map
    // keeps the right-hand value.
    val inChannel = app.relay.channelMembers.value + (cc ?: emptyList()).associate { it.id to it.members }
    // With company channels loaded (the owner path) nothing is locked. Otherwise locks are worked
    // out from the channel admins, which may still be null.
    val locked = if (cc != null) {
      emptyMap()
    } else {
      KagePerms.lockedChannels(
        app.keys.pubkeyHex,
        m.pubkey,
        chans.map { it.id },
        main,
        chanAdmins.value,
        inChannel
      )
    }
    // Current permissions are the newest events from trusted roles, and agent permissions the
    // newest from owners, each looked up by this member's key.
    KagePermsDialog(
      app.displayName(m.pubkey),
      m.pubkey,
      hostAgents.value.map { PermsChoice(it.pubkey, it.name) },
      chans,
      main,
      KagePerms.latest(permEvents, trusted)[m.pubkey],
      KageAgentPerms.latest(
        permEvents,
        (members.value ?: emptyList()).filter { it.role == "owner" }.map { it.pubkey }.toSet()
      )[m.pubkey],
      me?.role == "owner",
      { perms, agentPermsNew ->
        error.value = null
        // Saving does not close the dialog. A KageApi.Problem is shown in the shared error line.
        scope.launch {
          try {
            saveMemberPerms(agentPermsNew, app, perms, m, chans, main, inChannel, locked, error, api, company)
          } catch (e: KageApi.Problem) {
            error.value = e.message
          }
        }
      },
      { permsFor.value = null },
      locked,
      me?.role != "owner",
      app.relay.topics.value
    )
  }

  // Open while a role change is pending. The pair holds the member and the target role.
  roleFor.value?.let { (m, to) ->
    val name = app.displayName(m.pubkey)
    // Confirm clears roleFor before launching, so the dialog closes at once while `busy` blocks
    // further buttons. `loads` is passed to the helper with the member and target role.
    AlertDialog(
      onDismissRequest = { roleFor.value = null },
      confirmButton = {
        TextButton(onClick = {
          roleFor.value = null
          busy.value = true
          error.value = null
          scope.launch { changeMemberRole(api, company, app, m, to, loads, error, busy) }
        }) { Text(zhEn("确定", "OK")) }
      },
      dismissButton = {
        TextButton(onClick = { roleFor.value = null }) { Text(zhEn("取消", "Cancel")) }
      },
      title = {
        Text(
          if (to == "admin") {
            // Any target role other than "admin" gets the member wording.
            zhEn("把 $name 设为管理员？", "Make $name an admin?")
          } else {
            zhEn("把 $name 设为员工？", "Make $name a member?")
          }
        )
      },
      text = {
        Text(
          if (to == "admin") {
            // These texts explain what the chosen role allows.
            zhEn(
              "管理员能邀请、移除员工，改员工权限，也能改、加助理。",
              "Admins can invite and remove members, change their permissions, and change or add assistants."
            )
          } else {
            zhEn(
              "$name 会变回一般员工，照「权限」里勾的来。",
              "$name goes back to a regular member, limited by what's ticked under Permissions."
            )
          }
        )
      }
    )
  }

  // Open while a member is chosen for removal. Confirm passes the member, `loads`, `error` and
  // `busy` to kageCompanyRefresh.
  removing.value?.let { m ->
    val name = app.displayName(m.pubkey)
    AlertDialog(
      onDismissRequest = { removing.value = null },
      confirmButton = {
        TextButton(onClick = {
          removing.value = null
          busy.value = true
          error.value = null
          scope.launch { kageCompanyRefresh(api, company, app, m, loads, error, busy) }
        }) { Text(zhEn("移除", "Remove")) }
      },
      dismissButton = {
        TextButton(onClick = { removing.value = null }) { Text(zhEn("取消", "Cancel")) }
      },
      title = { Text(zhEn("移除 $name？", "Remove $name?")) },
      text = {
        Text(
          zhEn(
            "$name 会马上被登出，帐号密码也一起删掉；要回来得重新邀请。",
            "$name will be signed out right away and their account and password deleted. To come back they need a new invite."
          )
        )
      }
    )
  }
}

// One member row: name (host label when known), role badge, the host's
// "host · last online · offline" line, and the actions the current user may take on this member.
@Composable
private fun MemberRow(
  isAgentOf: (KageApi.Member) -> Boolean,
  me: KageApi.Member?,
  hostKeys: MutableState<Set<String>?>,
  app: DesktopApp,
  profiles: State<Map<String, Profile>>,
  busy: MutableState<Boolean>,
  permsFor: MutableState<KageApi.Member?>,
  roleFor: MutableState<Pair<KageApi.Member, String>?>,
  removing: MutableState<KageApi.Member?>,
  m: KageApi.Member,
) {
  // Computed once and reused for the permissions flag, the role offer, the PC label and the badge.
  val isAgent = isAgentOf(m)
  // Agent permissions are only editable for plain members, by someone who can invite.
  val perms = me?.canInvite == true && m.role == "member" && !isAgent
  // Host keys unknown (null) or an agent row → no role change offered.
  val hostKeys = hostKeys.value
  // Role changes need the host key set, so none is offered while hostKeys is null or for assistant
  // rows.
  val roleTo = if (hostKeys != null && !isAgent)
    KageAgentPerms.roleChange(app.keys.pubkeyHex, me?.role, m.pubkey, m.role, hostKeys)
  else null
  // Whether the current user may remove this member. A null `me` yields false.
  val remove = me?.canRemove(m) == true
  Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      // Only non-assistant rows use a host PC label in place of the display name.
      val pc = app.relay.kageHosts.value.pcs[m.pubkey].takeIf { !isAgent }
      // The display name is remembered per profile map, key and language, so it updates when
      // profiles load or the language switches.
      Text(pc?.label ?: remember(profiles.value, m.pubkey, Lang.en) {
        app.displayName(m.pubkey)
      }, Modifier.weight(1f), fontSize = 15.sp)
      // A "member" row that turns out to be an assistant is badged as an assistant. Other roles
      // keep their own label.
      Text(
        roleName(if (isAgent && m.role == "member") "agent" else m.role), fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // Same lookup as for the label, used for the status line below.
    val pc = app.relay.kageHosts.value.pcs[m.pubkey].takeIf { !isAgent }
    if (pc != null) {
      // offline() is given the current time in seconds, matching the seconds-based `updated`.
      val offline = pc.offline(System.currentTimeMillis() / 1000)
      // `updated` is in seconds and Date needs milliseconds, hence ×1000. The time is formatted in
      // the JVM's default time zone.
      val whenTxt = SimpleDateFormat("MM/dd HH:mm", Locale.ROOT).format(Date(pc.updated * 1000))
      Text(
        zhEn("${pc.hostName} · 最后在线 $whenTxt", "${pc.hostName} · last online $whenTxt") +
          if (offline) zhEn(" · 已离线", " · offline") else "", fontSize = 12.sp,
        color = if (offline) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
    // The action row is drawn only when at least one action applies, and every button is disabled
    // while `busy`.
    if (perms || roleTo != null || remove) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      if (perms) TextButton({ permsFor.value = m }, enabled = !busy.value) {
        Text(zhEn("代办权限", "Agent perms"))
      }
      // The button label follows the target role returned by roleChange.
      if (roleTo != null) TextButton({ roleFor.value = m to roleTo },
        enabled = !busy.value) {
        Text(if (roleTo == "admin") zhEn("设为管理员", "Make admin")
        else zhEn("设为员工", "Make member"), fontSize = 13.sp)
      }
      if (remove) TextButton({ removing.value = m }, enabled = !busy.value) {
        Text(zhEn("移除", "Remove"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
      }
    }
  }
}
