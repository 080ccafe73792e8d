package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/** Derives a short, human-readable topic label for a bubble.
 *  Order: explicit marker (【主题：xxx】/【xxx】/行首「主题：」) →
 *  strip `>` quote lines, mentions, emoji and opening greetings → first clause
 *  (joined with the second when very short) → fallback "（附件）". */
object Topic {
    // Explicit topic marker: 【主题：xxx】 / 【主题: xxx】 / 【xxx】, or line-initial 主题：xxx.
    private val MARKED = Regex(
        "【\\s*(?:主题\\s*[:：]\\s*)?([^】\\n]{2,60})】|^\\s*主题\\s*[:：]\\s*([^\\n]{2,60})",
        RegexOption.MULTILINE
    )
    private val LEAD_PAREN = Regex("^[\\s（(][^）)\\n]{0,40}[）)]") // leading （…）/(…)
    /**
     * The 0–4 extra chars let variants like "谢谢姐姐" match before the required separator.
     */
    private val COURTESY = Regex("^(?:谢谢|感谢|查好了|看完了|做好了|收到|好的|好|嗯|你好|嗨|hi|hello)[^，,：:。！!？?\\s]{0,4}[，,：:。！!？?\\s]+", RegexOption.IGNORE_CASE)
    // polite imperative prefixes ("麻烦姐姐帮忙查一下", "请帮我看看") — dropped
    // so the real ask surfaces.
    private val POLITE = Regex("^(?:想麻烦|麻烦|请|拜托)(?:姐姐|妹妹|哥哥|欧尼|你)?(?:帮忙|帮我)?(?:查一下|看一下|看看)?\\s*")
    private val EMOJI = Regex("[\\x{1F000}-\\x{1FAFF}\\x{2600}-\\x{27BF}\\x{2B00}-\\x{2BFF}\\uFE0F\\u200D]")
    private val SEPARATORS = Regex("^[\\s，,：:。！!？?、;；·•\\-—]+")
    // An @-mention: a Latin name (optionally followed by a capitalized word) or a short CJK name.
    val MENTION = Regex(
        "@(?:[A-Za-z][A-Za-z0-9_.]*(?:\\s[A-Z][a-z]+)?|[\\x{4e00}-\\x{9fff}]{1,4}(?=[\\s，,。：:！!？?、]|\$)|[\\x{4e00}-\\x{9fff}]{2})"
    )

    fun of(text: String, max: Int = 48): String {
        marked(text)?.let { return cut(it, max) }   // explicit topic trumps everything
        // drop quoted lines ("> …") first
        val residue = text.lines().filterNot { it.trimStart().startsWith(">") }.joinToString("\n")
        val body = plain(residue)
            .replace(MENTION, " ")   // mentions become a plain space
            .replace(EMOJI, "").trim()
        var t = body
        while (true) {
            // Strip prefixes repeatedly until nothing changes, because one removal can expose
            // another. "好的，麻烦帮我看看…" loses the courtesy word, then the separator on the next pass,
            // then the polite prefix.
            val n = t.replace(LEAD_PAREN, "").replace(SEPARATORS, "").replace(COURTESY, "")
                .replace(POLITE, "").trim()
            if (n == t) break
            t = n
        }
        // Fragments shorter than 2 chars are dropped, so a lone "嗯" or stray punctuation never
        // becomes a clause.
        val clauses = t.split(Regex("[。！!？?\\n]")).map { it.trim() }.filter { it.length >= 2 }
        val first = clauses.firstOrNull() ?: return zhEn("（附件）", "(attachment)")
        // a very short first clause gets the next clause appended
        val subj = if (first.length < 8 && clauses.size > 1) first + zhEn("，", ", ") + clauses[1] else first
        return cut(subj, max)
    }

    fun marked(text: String): String? {
        val m = MARKED.find(text) ?: return null
        // Group 1 holds the 【…】 form and group 2 the line-initial 主题： form. Only one matches per
        // hit, so the blank one falls through to the other.
        val hit = m.groupValues[1].ifBlank { m.groupValues[2] }.trim()
        return hit.takeIf { it.length >= 2 }
    }

    /** Event-aware topic: an explicit marker in the event's own text wins. Otherwise,
     *  when the thread root is cached, returns (root topic, own topic); else (own topic, null). */
    fun forEvent(ev: Event, byId: Map<String, Event>, text: (Event) -> String): Pair<String, String?> {
        val mine = text(ev)
        marked(mine)?.let { return cut(it, 48) to null }   // explicit【主题】 wins
        // A root id whose event isn't in byId falls back to the event's own topic alone.
        val parentTxt = threadRoot(ev)?.let { byId[it] }?.let { text(it) }
        if (parentTxt != null) return of(parentTxt) to of(mine)
        return of(mine) to null
    }

    private fun cut(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.take(max)
        // break at the last separator at or past 60% of max when possible, else hard cut
        val sep = cut.indexOfLast { it in "，、：；,;:" }
        // Only accept a separator at or past 60% of max, so the label never shrinks to a stub.
        // With max 48, a comma at index 30 or later (30 ≥ 28.8) cuts there, while one at index 20
        // leaves a hard cut at 48 chars.
        val head = if (sep >= max * 0.6) cut.take(sep) else cut
        return head.trimEnd() + "…"
    }
}
