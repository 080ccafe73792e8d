/*
 * Builds a running job's short status lines (time run so far, latest progress text, expected
 * finish time), each chosen between Chinese and English by zhEn, with elapsed durations worded by
 * WorkBoard.
 */
package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.WorkBoard
import com.syvilix.buzzassistant.zhEn
import java.time.Instant
import java.time.ZoneId

/**
 * 运行中任务的几行说明文字。
 *
 * 面貌：
 *   - [ran]：「已跑 …」，不到 1 分钟时写「不到 1 分钟」
 *   - [progress]：「进度：…」，空白时写「还没有输出」
 *   - [eta]：预计时刻，当天 `HH:MM`，否则 `M/D HH:MM`，超过至少 1 分钟加「（过了 X）」
 **/
object RunningJobLines {

    /** 「已跑 X」/「已跑 不到 1 分钟」。 */
    fun ran(since: Long, nowSec: Long): String =
        zhEn("已跑 ", "Running for ") +
        if (WorkBoard.justNow(since, nowSec)) zhEn("不到 1 分钟", "under 1 min")
        else WorkBoard.elapsed(since, nowSec)

    /** 进度一行；内容空白时显示「还没有输出」。 */
    fun progress(p: String): String =
        zhEn("进度：", "Progress: ") + p.ifBlank { zhEn("还没有输出", "no output yet") }

    /**
     * 预计时刻（按 Asia/Kuala_Lumpur 时区）。已过至少 1 分钟时追加 `过了 X`。
     * 没给时间（<= 0）时写「没写预计时间」。
     */
    fun eta(eta: Long, nowSec: Long): String {
        if (eta <= 0) return zhEn("没写预计时间", "No ETA given")
        val zone = ZoneId.of("Asia/Kuala_Lumpur")
        val t = Instant.ofEpochSecond(eta).atZone(zone)
        // Today's date is taken in the same fixed zone, so the day comparison ignores the device's
        // own time zone.
        val today = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val hhmm = if (t.toLocalDate() == today) "%02d:%02d".format(t.hour, t.minute)
                   else "%d/%d %02d:%02d".format(t.monthValue, t.dayOfMonth, t.hour, t.minute)
        // This is negative while the ETA is still ahead, so no suffix is shown; 59 seconds late
        // still shows none, while 60 adds the late suffix.
        val overdue = nowSec - eta
        val late = if (overdue >= 60) zhEn("（过了 ${WorkBoard.elapsed(eta, nowSec)}）",
                                            " (${WorkBoard.elapsed(eta, nowSec)} late)") else ""
        return zhEn("预计 $hhmm 好", "ETA $hhmm") + late
    }
}
