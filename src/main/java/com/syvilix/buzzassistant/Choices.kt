package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event

/**
 * The ❓ A. B. question form: parsing questions out of a message, building
 * the answer text, and deriving a question's status from the chat.
 */

object Choices {
    const val MARK = "【回答】"                      // structured answer
    const val IGNORE = "忽略不回复"
    const val PROXY = "【代答】"                     // agent answered on the user's behalf
    const val FRESH_SECS = 86_400L                    // a question older than a day is stale

    // A ❓ line, optionally under a `-` / `*` / `>` bullet and markdown emphasis,
    // with an optional number in front of the text.
    private val QUESTION = Regex("""^\s*(?:[-*>]\s*)?[*_]*❓\s*(?:(\d{1,2})\s*[.．、)）:：]\s*)?(.+)$""")
    private val OPTION = Regex("""^\s*(?:[-*]\s*)?[*_]*([A-Ea-e])(?!\.g\.)\s*[.．、)）:：]\s*(.+)$""") // A. / A、 / A) style; the lookahead keeps "e.g." in prose from matching
    private val ANSWER_LINE = Regex("""^(\d{1,2})\.\s*(?:([A-E](?:、[A-E])*|其他)：|(忽略不回复)\s*$)""") // "1. A、B：…", "1. 其他：…" or a bare "1. 忽略不回复"
    private val MULTI = Regex("""可多选|多选|可以选多个|可选多个|可复选""") // multi-select is read from the question title
    private val YES_NO = Regex("""吗|有没有|是不是|要不要|会不会|能不能|可不可以|好不好|对不对|行不行|用不用|算不算""")
    private val OPEN = Regex("""还是|哪|几|多少|什么|怎么""") // open questions never get synthesized yes/no options
    val YES_NO_OPTIONS = listOf(Option('A', "YES"), Option('B', "NO"))
    // an "其他" option is free text, not a letter choice — skipped when listing options
    private val OTHER_CHOICE = Regex("""^其[他它]\s*(?:$|[：:（(，,。、/／])""")

    data class Option(val letter: Char, val text: String)
    data class Question(val no: Int, val text: String, val options: List<Option>, val multi: Boolean = false)

    /** What the user tapped: one option, free text, several (可多选), or ignore. */
    sealed interface Pick {
        data class Letter(val letter: Char) : Pick
        data class Other(val text: String) : Pick   // free text
        data class Many(val letters: Set<Char>) : Pick
        data object Ignore : Pick
    }

    private fun clean(s: String) = s.replace(Regex("[*`]"), "").trim()

    fun questions(body: String): List<Question> {
        val lines = body.lines()
        val out = mutableListOf<Question>(); var i = 0
        // Explicit numbers are gathered over the whole body first, so a numberless question never
        // takes a number written further down.
        val written = lines.mapNotNull { QUESTION.find(it)?.groupValues?.get(1)?.toIntOrNull() }.toSet()
        while (i < lines.size) {
            val q = QUESTION.find(lines[i]); if (q == null) { i++; continue }
            val opts = mutableListOf<Option>(); var j = i + 1
            while (j < lines.size) {
                if (lines[j].isBlank()) { j++; continue }    // blank lines INSIDE a list must not truncate it
                val o = OPTION.find(lines[j]) ?: break
                // Lowercase option letters are stored uppercase, so picks always compare against
                // 'A'..'E'.
                val letter = o.groupValues[1].uppercase()[0]
                val opt = clean(o.groupValues[2])
                // The first occurrence of a letter wins; a repeated letter or an "其他" entry is
                // dropped but still consumes its line.
                if (!OTHER_CHOICE.containsMatchIn(opt) && opts.none { it.letter == letter }) opts += Option(letter, opt)
                j++
            }
            val text = clean(q.groupValues[2])
            // no options but a yes/no title: synthesize A/B; open titles (还是/哪/多少/怎么) get none
            if (opts.isEmpty() && YES_NO.containsMatchIn(text) && !OPEN.containsMatchIn(text)) opts += YES_NO_OPTIONS
            // numberless ❓: only a real option list becomes a question, under the next unused number
            val no = q.groupValues[1].toIntOrNull() ?: run {
                // A numberless ❓ with fewer than two options yields null and is skipped entirely,
                // though its option lines are still consumed since i jumps to j.
                if (opts.size < 2) return@run null
                // Example: existing questions 1 and 2 with 3 written later give n = 4.
                var n = (out.maxOfOrNull { it.no } ?: 0) + 1
                while (n in written) n++; n
            }
            if (no != null) out += Question(no, text, opts, MULTI.containsMatchIn(text))
            i = j
        }
        return out
    }

    /** The question's subject: first non-blank line, heading #s and markdown gone, at most 80 chars. */
    fun topic(body: String): String {
        val first = body.lines().firstOrNull { it.isNotBlank() } ?: ""
        return clean(first.trim().trimStart('#')).take(80)
    }

    /** Folded view: the first non-blank line, cut to 300 chars, with an ellipsis. */
    fun fold(body: String): String =
        (body.lines().firstOrNull { it.isNotBlank() } ?: "").take(300).trimEnd() + " …"

    /** The answer text: the 【回答】 topic line, then one line per picked question. */
    fun answer(topic: String, questions: List<Question>, picks: Map<Int, Pick>): String {
        val out = mutableListOf("$MARK$topic")
        // Questions with no pick are skipped, so the answer may contain only the topic line.
        for (q in questions) out += when (val p = picks[q.no] ?: continue) {
            is Pick.Letter -> "${q.no}. ${p.letter}：${q.options.firstOrNull { it.letter == p.letter }?.text ?: ""}"
            Pick.Ignore -> "${q.no}. $IGNORE"
            // empty → omit the line, never a blank "其他："
            is Pick.Other -> {
                val t = p.text.trim()
                if (t.isEmpty()) continue
                "${q.no}. 其他：$t"
            }
            is Pick.Many -> {
                val picked = q.options.filter { it.letter in p.letters }
                // Letters that match no option are ignored; if none match, the line is omitted.
                if (picked.isEmpty()) continue
                "${q.no}. ${picked.joinToString("、") { it.letter.toString() }}：" +
                    picked.joinToString("、") { it.text }
            }
        }
        return out.joinToString("\n")
    }

    /** Does a tap send the reply on its own? Only for a single question, with
     *  ignore, or with a letter on a single-choice question. */
    fun sendsAtOnce(questions: List<Question>, pick: Pick): Boolean = when {
        // With several questions a tap never sends, even Ignore, since the others still need
        // picks.
        questions.size != 1 -> false
        pick is Pick.Ignore -> true
        // On a multi-select question a single Letter waits for more taps.
        questions[0].multi -> false
        pick is Pick.Letter -> true
        else -> false
    }

    /** no -> picked label ("A", "A、B", "其他", "忽略不回复") */
    fun picked(answer: String): Map<Int, String> =
        answer.lines().mapNotNull { ANSWER_LINE.find(it.trim()) }
            .associate { m -> m.groupValues[1].toInt() to m.groupValues[2].ifEmpty { m.groupValues[3] } }

    /** Picks as one line, e.g. "1A、2BC". */
    fun summary(answer: String): String =
        picked(answer).entries.joinToString(zhEn("、", ", ")) { (no, l) -> pickLabel(no, l) }

    /** Short label: number plus letters, or number, space and 其他/忽略不回复. */
    fun pickLabel(no: Int, pick: String) =
        if (pick == "其他" || pick == IGNORE) "$no $pick" else "$no${pick.replace("、", "")}"

    /** Note that name answered for the user, followed by the pick label. */
    fun proxyNote(name: String, no: Int, pick: String): String =
        zhEn("${name}已代答：", "$name answered for you: ") + pickLabel(no, pick)

    /** Letters picked: "A、B"→{A,B}, "其他"/"忽略不回复"→{}. */
    fun letters(picked: String?): Set<Char> =
        if (picked == null || picked == "其他" || picked == IGNORE) emptySet()
        else picked.split("、").mapNotNull { it.firstOrNull() }.toSet()

    /** When a question was asked: "今天 09:05", "昨天 22:10", else "7/10 09:05". */
    fun askedLabel(at: Long, now: Long, zone: java.time.ZoneId = java.time.ZoneId.systemDefault()): String {
        val t = java.time.Instant.ofEpochSecond(at).atZone(zone)
        val today = java.time.Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
        val hm = "%02d:%02d".format(t.hour, t.minute)
        // Days are compared in the given zone, so the label follows local midnight rather than a
        // 24-hour window.
        return when (t.toLocalDate()) {
            today -> zhEn("今天 $hm", "Today $hm")
            today.minusDays(1) -> zhEn("昨天 $hm", "Yesterday $hm")
            else -> "${t.monthValue}/${t.dayOfMonth} $hm"
        }
    }

    /** Tags for an answer: the thread root (the question's own root, else
     *  inThread, else the question itself) and a q tag quoting the question. */
    fun tags(question: Event, inThread: String? = null): List<List<String>> {
        // Answers join the question's existing thread when it has one, so all replies share one
        // root.
        val root = threadRoot(question) ?: inThread ?: question.id
        return buildList {
            add(listOf("e", root, Config.RELAY_WS, "root"))
            add(listOf("q", question.id, Config.RELAY_WS, question.pubkey))
        }
    }

    /** A proxy answer: the event that gave it and the picked label. */
    data class Proxy(val by: Event, val pick: String)

    /** Trusted 【代答】 events at or after the question that refer to it;
     *  the latest pick wins for each of the question's numbers. */
    fun proxies(question: Event, chat: List<Event>, trusted: (Event) -> Boolean): Map<Int, Proxy> {
        val nos = questions(question.content).map { it.no }.toSet()
        val out = HashMap<Int, Proxy>()
        /**
         * Events sharing the question's createdAt still count, because the check is >=; sorting by
         * createdAt then lets the latest proxy overwrite earlier picks per number.
         */
        chat.filter {
            it.id != question.id && it.createdAt >= question.createdAt &&
                isProxy(it) &&
                refersTo(it, question) && trusted(it)
        }.sortedBy { it.createdAt }.forEach { e ->
            for ((no, p) in picked(e.content))
                // Numbers not present in the question are dropped, so a proxy cannot add
                // questions.
                if (no in nos) out[no] = Proxy(e, p)
        }
        return out
    }

    /** Answered = the latest of mine's 【回答】/【代答】 events quoting the question.
     *  oneTap only while unanswered, with no newer non-proxy message from the
     *  asker in the same thread, and less than FRESH_SECS old. Proxies are
     *  looked up only while unanswered. */
    fun status(question: Event, chat: List<Event>, mine: (Event) -> Boolean,
               now: Long, trusted: (Event) -> Boolean = { false }): Status {
        // This local check trims only whitespace, while the Choices.isProxy used for newer also
        // strips a BOM.
        fun isProxy(c: String) = c.trimStart().startsWith(PROXY)
        val answer = chat.filter { mine(it) && it.createdAt >= question.createdAt &&
            it.tagValues("q").contains(question.id) && it.content.trimStart().let { c -> c.startsWith(MARK) || isProxy(c) } }.maxByOrNull { it.createdAt }
        val root = threadRoot(question)
        // Any later non-proxy event from the asker under the same root counts, even one unrelated
        // to this question; threadRoot null on both sides also compares equal.
        val newer = chat.any { it.pubkey == question.pubkey && it.id != question.id &&
            it.createdAt > question.createdAt && threadRoot(it) == root && !Choices.isProxy(it) }
        // Once an answer of mine exists, proxies are not collected at all, so Status.proxies is
        // empty for answered questions.
        val proxy = if (answer != null) emptyMap() else
            proxies(question, chat) { !mine(it) && trusted(it) }
        // oneTap needs all three: no answer yet, no newer non-proxy message from the asker in the
        // same thread root, and fewer than FRESH_SECS since asking; a question asked exactly 86400
        // s ago is already stale.
        return Status(answer, answer == null && !newer && now - question.createdAt < FRESH_SECS, proxy)
    }

    /** Does the event start with 【代答】, ignoring leading whitespace and a BOM. */
    fun isProxy(e: Event) = e.content.trimStart { it.isWhitespace() || it == '\uFEFF' }.startsWith(PROXY)

    /** Which question this 代答 addresses: its q tags if it has any, else the
     *  reply e tag, the root e tag, or a lone e tag. */
    private fun refersTo(e: Event, q: Event): Boolean {
        // Any q tag decides on its own; e tags are only consulted when there are no q tags.
        val qs = e.tagValues("q"); if (qs.isNotEmpty()) return q.id in qs
        val es = e.tags.filter { it.firstOrNull() == "e" && it.size > 1 }
        return (es.firstOrNull { it.getOrNull(3) == "reply" }
            ?: es.firstOrNull { it.getOrNull(3) == "root" }
            ?: es.singleOrNull())?.get(1) == q.id    // several unmarked e tags: ambiguous, attribute nothing
    }

    data class Status(val answer: Event?, val oneTap: Boolean, val proxies: Map<Int, Proxy> = emptyMap())
}
