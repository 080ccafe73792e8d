package com.syvilix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvilix.buzzassistant.Choices
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.KageSprites
import com.syvilix.buzzassistant.LiveState
import com.syvilix.buzzassistant.Office
import com.syvilix.buzzassistant.OfficeBuildingPack
import com.syvilix.buzzassistant.PlanUsage
import com.syvilix.buzzassistant.Profile
import com.syvilix.buzzassistant.Reaction
import com.syvilix.buzzassistant.TaskBoard
import com.syvilix.buzzassistant.TurnNote
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.plain
import com.syvilix.buzzassistant.ui.QuotaTile
import com.syvilix.buzzassistant.zhEn

private fun officePlaceHiddenDms(hiddenDms: State<Map<String, Long>>): Map<String, Long> =
    hiddenDms.value

private fun officePlaceDisplayName(app: DesktopApp, id: String): String =
    app.displayName(id)

private fun officePlaceOpen(app: DesktopApp, e: Event) {
    // A missing "h" tag, or one with no value, means the main channel; a tagged id opens that chat
    // instead.
    val chat = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    // Loads events around the target before the jump is queued, so the jump has a message to land
    // on.
    app.relay.loadAround(e)
    app.pendingJump.value = e.id
    // Set last, after the pending jump, so the place that opens already knows which event to
    // scroll to.
    app.openPlace.value = chat
}

private fun officePlaceAsksOpen(asksOpen: MutableState<Boolean>): Boolean =
    asksOpen.value

private fun officePlaceSetAsksOpen(asksOpen: MutableState<Boolean>, z: Boolean) {
    asksOpen.value = z
}

private fun officePlaceFolded(app: DesktopApp, id: String): Boolean =
    app.prefs.bool("office_${id}_folded")

private fun officePlaceSetFolded(app: DesktopApp, k: String, f: Boolean) {
    app.prefs.put("office_${k}_folded", f)
}

private fun officePlaceToggleAsks(app: DesktopApp, asksOpen: MutableState<Boolean>, it: Boolean) {
    officePlaceSetAsksOpen(asksOpen, it)
    // The pref stores the inverse: it records "folded", so an open asks section is saved as false.
    app.prefs.put("office_asks_folded", !it)
}

private fun officePlaceOpenUnseen(app: DesktopApp, e: Event) =
    openUnseen(app, e)

private fun officePlaceAskLabel(app: DesktopApp, e: Event): String =
    "${app.displayName(e.pubkey)}：${app.disguise(Choices.questions(e.content).first().text)}"

private fun officePlaceChannelLabel(app: DesktopApp, channels: State<Map<String, String>>, e: Event): String {
    // Same rule as opening: a missing or empty "h" tag counts as the main channel.
    val c = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    return when {
        c == Config.CHANNEL -> "# ${Config.mainChannelLabel(app.relay.mainChannelName.value)}"
        // Any chat id that is neither the main channel nor a known channel name is labelled as a
        // direct chat.
        channels.value.containsKey(c) -> "# ${channels.value[c]}"
        else -> zhEn("私聊", "Direct chat")
    }
}

private fun officePlaceOpenEvent(app: DesktopApp, event: Event) =
    officePlaceOpen(app, event)

private fun officePlaceOpenJob(app: DesktopApp, job: Job) =
    officePlaceOpen(app, job.ev)

private fun officePlaceDisguise(app: DesktopApp, text: String): String =
    app.disguise(text)

private fun officePlaceSetFrames(app: DesktopApp, look: String, s: String) =
    app.setOfficeFrames(look, s)

private fun officePlaceSelectDm(app: DesktopApp, person: Office.Person) {
    app.officeDm.value = person.pk
}

private fun officePlacePreview(app: DesktopApp, e: Event): String =
    "${app.displayName(e.pubkey)}：${app.disguise(e.content.plain()).trim().replace(Regex("\\s+"), " ")}"

private fun officePlaceSelectChat(app: DesktopApp, picked: MutableState<String>, chat: String) {
    officePlacePicked(picked, chat)
    // Saved so the same chat is picked again next time.
    app.prefs.put("office_chat", chat)
}

private fun officeQuotaUsage(usage: State<PlanUsage>): PlanUsage =
    usage.value

private fun officeQuotaIsOpen(open: MutableState<Boolean>): Boolean =
    open.value

private fun officeQuotaSetOpen(open: MutableState<Boolean>, z: Boolean) {
    open.value = z
}

private fun officeQuotaPart(tile: QuotaTile): CharSequence =
    " · ${tile.label} ${tile.value}"

private fun officeQuotaToggle(app: DesktopApp, open: MutableState<Boolean>) {
    // Reads the state after flipping it, so the saved folded flag is always the opposite of the
    // new open value.
    officeQuotaSetOpen(open, !officeQuotaIsOpen(open))
    app.prefs.put("office_quota_folded", !officeQuotaIsOpen(open))
}

private fun officeBlackboardLive(live: State<LiveState>): LiveState =
    live.value

private fun officeBlackboardBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun officeBlackboardProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

private fun officeBlackboardName(profiles: State<Map<String, Profile>>, id: String): String? =
    officeBlackboardProfiles(profiles).get(id)?.name

private fun officeProgressLive(live: State<LiveState>): LiveState =
    live.value

private fun officeProgressReactions(reactions: State<Map<String, Reaction>>): Map<String, Reaction> =
    reactions.value

private fun officeProgressNotes(notes: State<List<TurnNote>>): List<TurnNote> =
    notes.value

private fun officeProgressChannels(channels: State<Map<String, String>>): Map<String, String> =
    channels.value

private fun officeProgressBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun officeProgressProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

private fun officeProgressPick(app: DesktopApp, job: Job) {
    // A job pick replaces any person pick, so no stale pick callback stays attached.
    app.profilePick.value = null
    app.profileJob.value = job.ev.id
    // Both the office source and the shown profile are the job's agent, so the profile opens for
    // the one who did the job.
    app.profileFromOffice.value = job.agent
    app.profileOf.value = job.agent
}

private fun officeProgressChannelLabel(app: DesktopApp, channels: State<Map<String, String>>, e: Event): String {
    // Keep this in step with officePlaceChannelLabel; both map a missing tag to the main channel
    // and unknown ids to a direct chat.
    val c = e.tag("h")?.getOrNull(1) ?: Config.CHANNEL
    return when {
        c == Config.CHANNEL -> "# ${Config.mainChannelLabel(app.relay.mainChannelName.value)}"
        officeProgressChannels(channels).containsKey(c) -> "# ${officeProgressChannels(channels)[c]}"
        else -> zhEn("私聊", "Direct chat")
    }
}

private fun officeProgressName(profiles: State<Map<String, Profile>>, id: String): String? =
    officeProgressProfiles(profiles).get(id)?.name

/** Shows [p]'s profile from the office, clearing any selected job. */
private fun officeCardSelect(app: DesktopApp, p: Office.Person, pick: (() -> Unit)?) {
    // The pick callback is stored paired with the person's key, so the callback is tied to this
    // person; a null callback clears it.
    app.profilePick.value = pick?.let { p.pk to it }
    // A person pick clears the job, the reverse of officeProgressPick, so only one of the two is
    // ever set.
    app.profileJob.value = null
    app.profileFromOffice.value = p.pk
    app.profileOf.value = p.pk
}

private fun rememberOfficePeopleBoard(board: State<TaskBoard>): TaskBoard =
    board.value

private fun rememberOfficePeopleLive(live: State<LiveState>): LiveState =
    live.value

private fun rememberOfficePeoplePlan(plan: State<PlanUsage>): PlanUsage =
    plan.value

private fun rememberOfficePeopleKagePlan(kagePlan: State<PlanUsage>): PlanUsage =
    kagePlan.value

private fun rememberOfficePeopleProfiles(profiles: State<Map<String, Profile>>): Map<String, Profile> =
    profiles.value

private fun rememberOfficePeopleAnime(anime: State<Boolean>): Boolean =
    anime.value

private fun rememberOfficePeopleAliases(aliases: State<Map<String, String>>): Map<String, String> =
    aliases.value

private fun rememberOfficePeopleArchived(archived: State<Set<String>>): Set<String> =
    archived.value

private fun rememberOfficePeopleLooks(looks: State<Map<String, String>>): Map<String, String> =
    looks.value

private fun rememberOfficePeoplePack(pack: State<OfficeBuildingPack.Pack>): OfficeBuildingPack.Pack =
    pack.value

private fun rememberOfficePeopleSprites(sprites: State<Map<String, KageSprites.Ready>>): Map<String, KageSprites.Ready> =
    sprites.value

private fun rememberOfficePeopleMinute(minute: State<Long>): Long =
    minute.value

private fun rememberOfficePeopleName(app: DesktopApp, id: String): String =
    app.name(id)

private fun rememberOfficePeopleDisplayName(app: DesktopApp, id: String): String =
    app.displayName(id)
