/*
 * Builds the desktop task board and the single-job detail sheet. Jobs and the last progress-sync
 * time come in through the two composition locals. rememberJobLook and rememberAllById turn the
 * app's state flows into a set of display lambdas and an id-indexed event map, which both
 * WorkBoardView and JobSheet hand to the shared job widgets. Clicks do not navigate directly: they
 * write an id pair or a chat into app.openJob or app.openPlace. syncLabel picks one of three texts
 * from the sync time.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvilix.buzzassistant.Config
import com.syvilix.buzzassistant.Job
import com.syvilix.buzzassistant.JobState
import com.syvilix.buzzassistant.Pipeline
import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.ui.AgentHeads
import com.syvilix.buzzassistant.ui.JobDetail
import com.syvilix.buzzassistant.ui.JobLook
import com.syvilix.buzzassistant.ui.JobTotals
import com.syvilix.buzzassistant.ui.PipelineView
import com.syvilix.buzzassistant.ui.RunningJobs
import com.syvilix.buzzassistant.ui.WaitingForYou
import com.syvilix.buzzassistant.zhEn

/**
 * Defaults to an empty list, so a board composed without a provider shows no jobs rather than
 * failing.
 */
val LocalJobs = compositionLocalOf<List<Job>> { emptyList() }
// 电脑上进度同步的最后时间（秒），0 表示还没开
val LocalNotesAt = compositionLocalOf<Long> { 0L }

/** 任务视图共用的显示口径：人名、颜色、头像、简介、进度等。 */
@Composable
fun rememberJobLook(app: DesktopApp): JobLook {
    // gf, aliases and photos are read only as remember keys below. A change to any of them yields
    // a new JobLook even though the lambdas fetch names, colors and pictures through app when
    // called.
    val gf by app.girlfriend.collectAsState()
    val aliases by app.aliases.collectAsState()
    val photos by app.gfPhotos.collectAsState()
    // Translations map; the tr lambda falls back to the untranslated text when a string has no
    // entry.
    val zh by app.relay.zh.collectAsState()
    return remember(gf, aliases, photos, zh) {
        JobLook(
            name = { app.displayName(it) },
            color = { Color(app.colorOf(it)) },
            text = { ev -> present(app, ev).body },
            avatar = { pk, size -> Avatar(app, pk, app.relay.profiles.value[pk]?.picture, size) },
            tr = { app.disguise(zh[it] ?: it) },
            about = { app.relay.profiles.value[it]?.about?.let(app::disguise) },
            progress = { pk -> app.relay.live.value.progressOf(pk, System.currentTimeMillis() / 1000) },
            background = { pk -> app.relay.planUsage.value?.backgroundNow(System.currentTimeMillis() / 1000)?.get(pk) },
        )
    }
}

/** 所有事件（群消息 + 私聊消息）按 id 索引。 */
@Composable
fun rememberAllById(app: DesktopApp): Map<String, Event> {
    val chat by app.relay.messages.collectAsState()
    val dms by app.relay.dmMessages.collectAsState()
    // associateBy keeps the last event per id, so a direct message sharing an id with a group
    // message replaces it.
    return remember(chat, dms) { (chat + dms.values.flatten()).associateBy { it.id } }
}

/** 任务看板：统计、待你处理、按 agent 分组的任务头、运行中的任务和项目流。 */
// isEmpty: nothing above this board shows anyone at work, so the agent heads give the full overview.
@Composable
fun WorkBoardView(app: DesktopApp, modifier: Modifier = Modifier, isEmpty: Boolean = true) {
    // Only jobs whose ask flag is set reach the board; every count and grouping below works on
    // this subset.
    val jobs = LocalJobs.current.filter { it.ask }
    val notesAt = LocalNotesAt.current
    val events = rememberAllById(app)
    val look = rememberJobLook(app)
    // Whole seconds, recomputed on each recomposition and passed to every child so they all agree
    // on one clock reading.
    val now = System.currentTimeMillis() / 1000
    /** 当前展开看任务的 agent：再点一下收起。 */
    var expanded by remember { mutableStateOf<String?>(null) }
    /** 按 agent 分组：最靠前的任务状态在前，其次未完成的多的在前。 */
    val byAgent = remember(jobs) {
        // Sort key one is the lowest state ordinal in the group, key two the negated count of
        // unfinished jobs. For two agents whose lowest ordinal is 1, one with 3 unfinished jobs
        // and one with 1 give keys -3 and -1, so the first comes first. Ties keep groupBy's
        // first-seen order because the sort is stable.
        jobs.groupBy { it.agent }.entries
            .sortedWith(compareBy({ it.value.minOf { j -> j.state.ordinal } }, { -it.value.count { j -> j.state != JobState.DONE } }))
    }
    val team by app.relay.messages.collectAsState()
    val dms by app.relay.dmMessages.collectAsState()
    val projects = remember(team, dms) {
        // The timestamp is taken when this remember block runs, so projects are recomputed only
        // when team or direct messages change, not as time passes.
        Pipeline.projects(team + dms.values.flatten(), System.currentTimeMillis() / 1000)
    }

    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    zhEn("✓ 任务", "✓ Tasks"),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 0.dp),
                )
                // The totals line carries the sync-status text, so a stale or missing sync is
                // shown next to the counts.
                JobTotals(jobs, syncLabel(notesAt, now))

                // Opening a waiting job publishes its event id and agent as a pair; whatever
                // observes openJob shows the sheet.
                WaitingForYou(WorkBoard.waiting(jobs), events, look, now) { app.openJob.value = it.ev.id to it.agent }

                val board by app.relay.taskBoard.collectAsState()
                val profiles by app.relay.profiles.collectAsState()
                // 有任务的 agent 在前，其余还没有任务的助手（Config.LUCAS 除外）接在后面
                val people = remember(byAgent, profiles) {
                    // Each agent appears once: agents with jobs keep their sorted order, and
                    // assistants without jobs are appended with an empty list, minus Config.LUCAS
                    // and any already listed.
                    byAgent.map { it.key to it.value } +
                        app.assistants().filter { pk -> pk != Config.LUCAS && byAgent.none { it.key == pk } }.distinct()
                            .map { it to emptyList<Job>() }
                }

                AgentHeads(
                    people, expanded, events, look, now,
                    { expanded = if (expanded == it) null else it },
                    { job -> app.openJob.value = job.ev.id to job.agent },
                    { app.relay.reconnectNow() }, board,
                    { profiles[it]?.name }, isEmpty,
                )

                val plan by app.relay.planUsage.collectAsState()
                // With no plan usage yet, the running list is empty rather than hidden.
                RunningJobs(plan?.runningJobs(now) ?: emptyList(), look, now)

            // 项目流：点卡片跳到对应的群
            PipelineView(projects, app::displayName, now, { app.openPlace.value = it.chat })
        }
    }
}

/**
 * Worked cases: a syncAt of 0 means sync was never on. With syncAt 1000 and now 2000, the gap of
 * 1000 exceeds 900 seconds, giving the stale text. With now 1800, the gap of 800 gives the fresh
 * text.
 */
fun syncLabel(syncAt: Long, now: Long): String = when {
    syncAt == 0L -> zhEn(
        "电脑上的进度同步还没开：只看得到状态，看不到计划和每一步",
        "Progress sync on the PC isn't on: you can see status only, not plans or steps",
    )
    now - syncAt > 900L -> zhEn(
        "电脑上的进度同步 ${WorkBoard.elapsed(syncAt, now)}前停了：计划和步骤可能不是最新的",
        "Progress sync on the PC stopped ${WorkBoard.elapsed(syncAt, now)} ago: plans and steps may be out of date",
    )
    else -> zhEn(
        "计划和步骤来自电脑（${WorkBoard.elapsed(syncAt, now)}前更新）",
        "Plans and steps from the PC (updated ${WorkBoard.ago(syncAt, now)})",
    )
}

/** 子 agent 任务详情面板：点蒙层关闭，详情卡片内的点击不穿透；详情本体在 [JobDetail]。 */
@Composable
fun JobSheet(app: DesktopApp, job: Job, onClose: () -> Unit, onOpenChat: () -> Unit) {
    val allEvents = rememberAllById(app)
    val look = rememberJobLook(app)
    // Half-transparent scrim over the whole window; a click anywhere on it closes the sheet.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable { onClose() }, contentAlignment = Alignment.Center) {
        Surface(
            Modifier.width(620.dp).heightIn(max = 760.dp)
                .clickable(remember { MutableInteractionSource() }, null) { },
            shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainer, shadowElevation = 12.dp,
        ) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
                val now = System.currentTimeMillis() / 1000
                // Stop ends the job's turn through stopJobTurn; the trailing lambda opens the
                // job's own chat through app.openJobChat.
                JobDetail(job, allEvents, look, now, LocalNotesAt.current, onOpenChat, onStop = { stopJobTurn(app, job) }) { app.openJobChat(job) }
                TextButton(onClick = onClose, Modifier.align(Alignment.End)) { closeLabel() }
            }
        }
    }
}

/** The label of a sheet's close button. */
@Composable
internal fun closeLabel() = Text(zhEn("关闭", "Close"))
