package com.syvilix.buzzassistant

import kotlin.math.floor
import kotlin.math.sqrt

/** Progress-panel pure logic. */
object Progress {
    val shown: Boolean get() = Company.current.office

    fun chatLabel(): String = zhEn("💬 私聊", "💬 Chat with them")

    /** Level by cumulative XP: level n at 30·(n-1)² XP (level 1 at 0). */
    fun level(xp: Int): Int = 1 + floor(sqrt(xp / 30.0)).toInt()

    /** (position within current level, span of the current level) for the bar. */
    fun withinLevel(xp: Int): Pair<Int, Int> {
        val l = level(xp)
        // Level 2 spans 30..120, so 50 XP returns (20, 90).
        val start = 30 * (l - 1) * (l - 1)
        val next = 30 * l * l
        return (xp - start) to (next - start)
    }

    /** (emoji, status) from recent activity. */
    fun mood(busy: Boolean, messagesLastHour: Int, secondsSinceLast: Long?): Pair<String, String> = when {
        // Order matters: busy with six or more messages in the last hour outranks plain busy, and
        // a rush outranks standby.
        busy && messagesLastHour >= 6 -> "🔥" to zhEn("忙翻了", "Swamped")
        busy -> "⚡" to zhEn("工作中", "Working")
        messagesLastHour >= 6 -> "🔥" to zhEn("刚忙完一波", "Just finished a rush")
        // Standby needs a last message under two hours ago; null means resting.
        secondsSinceLast != null && secondsSinceLast < 2 * 3600 -> "☕" to zhEn("待命中", "On standby")
        else -> "😴" to zhEn("休息中", "Resting")
    }
}
