/*
 * Turns a job list into five dashboard counts, using job states, WorkBoard's waiting and queue
 * selections, and the local calendar day of the epoch-second time passed in.
 */
package com.syvilix.buzzassistant

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** 「当管家」看板的聚合统计（纯函数）。 */
data class Dashboard(
    val working: Int,        // 进行中任务数
    val waitingYou: Int,     // 等你拍板数
    val doneToday: Int,      // 今天完成数
    val queued: Int,         // 排队/待开工数
    val agentsWorking: Int   // 几个助手在干活
) {
    companion object {
        fun of(jobs: List<Job>, nowSec: Long, zone: ZoneId = ZoneId.systemDefault()): Dashboard {
            val today = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
            // Only asked jobs feed doneToday; the other counts use every job.
            val tasks = jobs.filter { it.ask }
            return Dashboard(
                working = jobs.count { it.state == JobState.WORKING },
                waitingYou = WorkBoard.waiting(jobs).size,
                doneToday = tasks.count {
                    // A finished task counts only when its since second falls on today's local
                    // date in zone.
                    it.state.finished &&
                        Instant.ofEpochSecond(it.since).atZone(zone).toLocalDate() == today
                },
                queued = WorkBoard.queue(jobs).count {
                    // Only QUEUED or NONE jobs from WorkBoard's queue are counted.
                    it.state == JobState.QUEUED || it.state == JobState.NONE
                },
                agentsWorking = jobs.filter { it.state == JobState.WORKING }.map { it.agent }.distinct().size
            )
        }
    }
}
