/*
 * Turns a daily budget into an alert level, a dedupe key and bilingual notification text. of picks
 * the level, and key and text then take that level.
 */
package com.syvilix.buzzassistant

/** 预算提醒：今天的份额快用完 / 用完。*/
enum class BudgetAlert(private val zh: String, private val en: String) {
    LOW("今天的额度快用完了", "Today's usage limit is almost used up"),
    OUT("今天的额度用完了", "Today's usage limit is used up");

    /** 通知标题，中英跟随界面语言。 */
    val title get() = zhEn(zh, en)

    companion object {
        /** 剩这么个百分比（按日额度度量）就提醒 LOW。 */
        const val LOW_DAY_PCT = 20.0

        /** 该发的提醒级别；额度还够时为 null。 */
        fun of(b: PlanUsage.DailyBudget): BudgetAlert? {
            // Scales agentLeftPct by 7 before comparing it with LOW_DAY_PCT: 2.5 gives 17.5, so
            // LOW; 3 gives 21, so null.
            val left = b.agentLeftPct * 7
            return when {
                // Checked before LOW, so zero or below always yields OUT.
                left <= 0 -> OUT
                left <= LOW_DAY_PCT -> LOW
                else -> null
            }
        }

        /** 防重复提醒的键：本日额度起点 × 级别。 */
        fun key(b: PlanUsage.DailyBudget, a: BudgetAlert): String = "${b.nextAddAt - 86_400}:${a.name}"

        /** 通知正文：按日额度度量。 */
        fun text(b: PlanUsage.DailyBudget, a: BudgetAlert) = when (a) {
            // Shows the same ×7 figure that of tested.
            LOW -> zhEn("助理今天还可以用 ${PlanUsage.pct1(b.agentLeftPct * 7)}%，快到今天的份了", "Assistants can still use ${PlanUsage.pct1(b.agentLeftPct * 7)}% today, nearly at today's share")
            OUT -> zhEn("助理今天份用完了（${PlanUsage.pct1(b.agentLeftPct * 7)}%），再用会扣明天的", "Today's share is used up (${PlanUsage.pct1(b.agentLeftPct * 7)}%); more use comes out of tomorrow's")
        }
    }
}
