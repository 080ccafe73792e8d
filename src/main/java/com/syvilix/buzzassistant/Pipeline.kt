/*
 * Turns 📍 milestone lines in chat events into one latest status per client. projects skips events
 * older than the window or without 📍, then matches each line against MARK. It resolves the stage
 * text through stageOf and keeps a Project per lowercased name, replacing it when a newer or
 * equally new line arrives.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * 客户管道：把 📍 里程碑行从近 N 天的群消息里抽出来，按客户汇总成一条进度：
 * 现在阶段、进度、上次动作、谁做的。纯函数，无网络，UI 层只管渲染。
 */
object Pipeline {

    enum class State { DOING, DONE, WAITING }   // waiting = ✋卡点

    data class Project(
        val name: String,
        val stage: Int,          // STAGES 下标
        val state: State,
        val at: Long,
        val by: String,          // 发消息者 pubkey
        val evId: String,        // 原消息 id
        val chat: String,        // 原消息所在群（无 h 标签时取 Config.CHANNEL）
    )

    // ─── 阶段：按流程顺序排列的短 CJK 词 ───
    val STAGES = listOf("画图", "场景", "3D", "审核", "交件", "合同", "PO", "安装", "收款")

    // 详式用词 → 固定阶段；按顺序取第一个被包含的词。
    private val ALIASES = mapOf(
        "点位图" to "画图",
        "场景设计" to "场景",
        "3D渲染" to "3D", "3D 渲染" to "3D", "渲染" to "3D",
        "cross check" to "审核", "One Piece" to "审核",
        "方案" to "交件",
        "采购单" to "PO",
        "付款" to "收款",
    )

    // 📍<名称> <分隔符> <阶段词> [✅/✋]
    private val MARK = Regex("""📍\s*(.+?)\s*[·・|｜\-–—]\s*([^✅✋\n]+?)\s*(✅|✋)?\s*$""")

    fun stageOf(label: String): Int? {
        val t = label.trim()
        /**
         * An exact, case-insensitive stage name wins, so "3d" gives index 2 before any alias is
         * tried.
         */
        STAGES.indexOfFirst { it.equals(t, true) }.takeIf { it >= 0 }?.let { return it }
        /**
         * Alias keys are tried in insertion order by substring, so "3D 渲染 完成" hits "3D 渲染" before
         * "渲染". Text matching nothing returns null, and the caller drops that line.
         */
        return ALIASES.entries.firstOrNull { t.contains(it.key, true) }?.let { STAGES.indexOf(it.value) }
    }

    /** 近 [days] 天 📍 动态 → 每个客户一条进度（同客多条取最新），最新在前。
     *  [messages] 可以跨群，每条进度记下原消息所在群。 */
    fun projects(messages: List<Event>, nowSec: Long, days: Int = 60): List<Project> {
        val out = HashMap<String, Project>()
        for (ev in messages) {
            // With days = 60 the window is 5,184,000 seconds. Future-dated events give a negative
            // age and pass.
            if (nowSec - ev.createdAt > days * 86400L) continue
            if ("📍" !in ev.content) continue
            ev.content.lines().forEach { raw ->
                val m = MARK.find(raw.trim()) ?: return@forEach
                // Strips bold asterisks and 【】 brackets wrapped around the client name.
                val name = m.groupValues[1].trim().trim('*', '【', '】').trim()
                val st = stageOf(m.groupValues[2]) ?: return@forEach
                if (name.isEmpty()) return@forEach
                val state = when (m.groupValues[3]) {
                    "✅" -> State.DONE
                    "✋" -> State.WAITING
                    else -> State.DOING
                }
                // The group is the second element of the event's "h" tag.
                val p = Project(name, st, state, ev.createdAt, ev.pubkey, ev.id, ev.tag("h")?.getOrNull(1) ?: Config.CHANNEL)
                val cur = out[name.lowercase()]
                // Names merge case-insensitively. On equal timestamps the later line replaces the
                // earlier one, so within one message the last line for a client wins.
                if (cur == null || p.at >= cur.at) out[name.lowercase()] = p
            }
        }
        return out.values.sortedByDescending { it.at }
    }
}
