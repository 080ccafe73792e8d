/*
 * Turns message text into quick-reply buttons: option lines become labelled buttons with a pick
 * reply, otherwise a question near the end yields three generic replies.
 */
package com.syvilix.buzzassistant

/**
 * TG 风格"消息带按钮"的纯逻辑层（无 Android 依赖）：
 * 从消息文本里检测出选项，变成可以一键回复的按钮。
 */
object QuickReply {

    // “1. 晋升” / “- 2）忽略” / “A：…” / “b.…”
    private val OPTION = Regex("""^\s*(?:[-*]\s*)?(\d{1,2}|[A-Da-d])[\.、)）:：]\s*(.+)$""")

    /** @return 每项 (按钮标签, 回复文本)；不像选项时结尾是问句则给通用回复，否则为空 */
    fun options(text: String): List<Pair<String, String>> {
        val lines = text.lines()
        val hits = lines.mapIndexedNotNull { i, l ->
            OPTION.find(l)?.let { i to (it.groupValues[1] to it.groupValues[2].trim()) }
        }
        // Keys are deduplicated keeping the first hit, so two "1." lines give one button.
        val opts = hits.map { it.second }.distinctBy { it.first }
        // 选项之后至多允许一行简短提示——真选项块的后面不会有长段落
        val after = if (hits.isEmpty()) emptyList()
                    else lines.drop(hits.last().first + 1).filter { it.isNotBlank() }
        // Needs 2 to 6 distinct keys, each text at most 40 chars, at most one trailing line of at
        // most 30 chars, and a question mark anywhere, e.g. "1. A\n2. B\nWhich?" passes.
        val isOptions = opts.size in 2..6 &&
                opts.all { it.second.length <= 40 } &&
                after.size <= 1 && after.all { it.trim().length <= 30 } &&
                (text.contains('？') || text.contains('?'))
        if (isOptions) {
            return opts.map { (k, v) ->
                val clean = v.replace(Regex("[*_`]"), "") // 按钮显示纯文本
                "$k. $clean" to zhEn("选 $k：$clean", "Pick $k: $clean")
            }
        }
        // Only the last 80 characters count, so an early question in a long message yields
        // nothing.
        val tail = text.trimEnd().takeLast(80)
        if (tail.contains('？') || tail.contains('?'))
            return listOf(
                zhEn("好", "OK") to zhEn("好", "OK"),
                zhEn("不用", "No need") to zhEn("不用", "No need"),
                zhEn("等一下", "Hold on") to zhEn("等一下，我晚点回你", "Hold on, I'll get back to you later")
            )
        return emptyList() // 无可点选项
    }
}
