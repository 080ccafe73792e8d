/*
 * Lists job states, each with an icon and a label built by zhEn from Chinese and English text.
 */
package com.syvilix.buzzassistant

enum class JobState(private val zh: String, val icon: String, private val en: String) {
    WORKING("进行中", "💬", "In progress"),
    STUCK("卡住了", "✋", "Stuck"),
    QUEUED("排队中", "👀", "Queued"),
    NONE("还没动静", "⏳", "No activity yet"),
    ANSWERED("已回复", "↩", "Replied"),
    FAILED("出错了，没回你", "⚠", "Error, no reply"),
    DONE("已完成", "✅", "Done");
    val label get() = zhEn(zh, en)
    /**
     * Only ANSWERED, DONE and FAILED count as finished.
     */
    val finished get() = this == ANSWERED || this == DONE || this == FAILED
}
