package com.syvilix.buzzassistant

/**
 * One in-progress agent turn.
 */
data class LiveTurn(
    val agent: String,
    val turnId: String,
    val chat: String?,
    val threadRoot: String?,
    val ids: Set<String>,
    val startedAt: Long,
    val lastSeen: Long,
    val endedAt: Long? = null,
    val step: String? = null,
    val steps: Int = 0,
    val stepAt: Long = 0,
    /** Latest todo-list snapshot as (content, status) pairs, in order. */
    val plan: List<Pair<String, String>> = emptyList(),
    /** Latest agent prose seen mid-turn; its tail is the progress line
     * when there is neither a plan nor a step. */
    val said: String? = null,
    val saidId: String? = null,
    val failed: Boolean = false,
) {
    /**
     * Picks the progress line by priority: plan first, then the current step, then the tail of
     * recent prose; null when none of these exist.
     */
    fun progress(nowSec: Long): String? {
        if (plan.isNotEmpty()) {
            val done = plan.count { it.second == "completed" }
            // Falls back to the first unfinished entry, so a plan with no in_progress item still
            // shows where it stands; a fully completed plan skips to the step line.
            val cur = plan.firstOrNull { it.second == "in_progress" }
                ?: plan.firstOrNull { it.second != "completed" }
            if (cur != null) {
                val s = step?.let { " · 🔧 $it" } ?: ""
                return "📋 $done/${plan.size} · ${cur.first}$s"
            }
        }
        step?.let { return zhEn("🔧 第 $steps 步：$it · ${ago(nowSec - stepAt)}", "🔧 Step $steps: $it · ${ago(nowSec - stepAt)}") }
        // Newlines become spaces and only the last 60 characters remain, keeping the line single
        // and short.
        said?.let { return "✍️ " + it.trim().replace('\n', ' ').takeLast(60) }
        return null
    }
    private fun ago(s: Long): String = when {
        // Clamped at zero so a step time slightly ahead of nowSec never shows a negative age.
        s < 60 -> zhEn("${s.coerceAtLeast(0)} 秒前", "${s.coerceAtLeast(0)}s ago")
        s < 3600 -> zhEn("${s / 60} 分钟前", "${s / 60} min ago")
        else -> zhEn("${s / 3600} 小时前", "${s / 3600} h ago")
    }
}
