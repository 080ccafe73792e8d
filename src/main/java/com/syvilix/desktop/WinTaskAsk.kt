/*
 * Reads and writes one Long as trimmed text; write goes through StopWatchState.writeAtomically and
 * sends any failure to ErrorLog instead of throwing.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ErrorLog
import java.io.File

// 把一个时间戳存进文本文件；文件缺失或内容无法解析时读出 0。
internal object WinTaskAsk {
    const val NAME = "win_task_ask.txt"
    fun read(f: File?): Long = f?.let {
        // trim strips surrounding whitespace such as a trailing newline, which toLong would
        // otherwise reject.
        runCatching { it.readText().trim().toLong() }.getOrNull() ?: 0L
    } ?: 0L
    fun write(f: File?, at: Long) {
        val target = f ?: return
        runCatching { StopWatchState.writeAtomically(target, at.toString()) }
            .onFailure { ErrorLog.write("电脑排程: ${target.name} not written", it) }
    }
}
