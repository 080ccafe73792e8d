/*
 * Runs four regexes in a fixed priority, addresses first, then phones, money and times, keeping
 * each later match only if it overlaps nothing taken earlier. Addresses carry a geo: query link
 * and phones a tel: link, and the result is ordered by start offset.
 */
package com.syvilix.buzzassistant

import java.net.URLEncoder

// Finds addresses, phone numbers, money amounts and times in text as non-overlapping spans.
object Highlights {
    enum class Kind { PHONE, ADDRESS, MONEY, TIME }
    data class Span(val start: Int, val end: Int, val kind: Kind, val url: String?)

    /**
     * The lookarounds reject a match next to a digit or dot, so longer digit runs and decimals are
     * not read as phones.
     */
    private val PHONE = Regex("(?<![\\d.])(?:\\+?6?0\\d{1,2}[-\\s]?\\d{3,4}[-\\s]?\\d{4}|\\+\\d{1,3}[-\\s]?\\d{2,4}[-\\s]?\\d{3,4}[-\\s]?\\d{3,4})(?![\\d.])")
    private val ADDRESS = Regex("(?:地址[:：]\\s*([^\\n]{6,120}))|((?:No\\.?\\s?\\d+[A-Za-z]?[^\\n,]{0,20},\\s*)?(?:Jalan|Jln\\.?|Lorong|Persiaran|Lebuh|Taman)\\s[^\\n]{4,100})")

    private val MONEY = Regex(
        "(?:(?:RM|MYR|RMB|SGD|USD|US\\$|S\\$|\\$|¥|￥)\\s?\\d[\\d,]*(?:\\.\\d+)?(?:\\s?(?:k|K|千|万))?)" +
            "|(?:\\d[\\d,]{0,30}(?:\\.\\d{1,10})?\\s?(?:元|块钱|块|令吉|ringgit))"
    )
    private val TIME = Regex(
        "(?:\\d{1,2}月\\d{1,2}[日号])" +
            "|(?:(?:星期|礼拜|周)[一二三四五六日天])" +
            "|(?:(?:今天|明天|后天|今晚|明早)?(?:凌晨|早上|上午|中午|下午|晚上|傍晚)\\s?\\d{1,2}(?:[点:：]\\d{0,2})?(?:半|\\d{1,2}分)?)" +
            "|(?:\\d{1,2}[:：]\\d{2}\\s?(?:am|pm|AM|PM)?)" +
            "|(?:\\b\\d{1,2}\\s?(?:am|pm|AM|PM)\\b)"
    )

    /**
     * Spans are half-open, so touching spans such as 3..8 and 8..10 do not overlap.
     */
    private fun isFree(out: List<Span>, s: Int, e: Int) = out.none { s < it.end && e > it.start }

    fun find(text: String): List<Span> {
        val out = mutableListOf<Span>()
        for (m in ADDRESS.findAll(text)) {
            // Group 1 is the text after the label and group 2 is the street form; a match with
            // neither is skipped.
            val g = m.groups[1] ?: m.groups[2] ?: continue
            // Trailing full stops and semicolons are cut, so the span and the query end before
            // them.
            val value = g.value.trim().trimEnd('。', '.', ';', '；')
            out += Span(g.range.first, g.range.first + value.length, Kind.ADDRESS,
                "geo:0,0?q=" + URLEncoder.encode(value, "UTF-8"))
        }
        for (m in PHONE.findAll(text)) {
            if (isFree(out, m.range.first, m.range.last + 1))
                // For example, "+60 12-345 6789" becomes "tel:+60123456789".
                out += Span(m.range.first, m.range.last + 1, Kind.PHONE, "tel:" + m.value.filter { it.isDigit() || it == '+' })
        }
        for (m in MONEY.findAll(text)) {
            if (isFree(out, m.range.first, m.range.last + 1))
                out += Span(m.range.first, m.range.last + 1, Kind.MONEY, null)
        }
        for (m in TIME.findAll(text)) {
            if (isFree(out, m.range.first, m.range.last + 1))
                out += Span(m.range.first, m.range.last + 1, Kind.TIME, null)
        }
        return out.sortedBy { it.start }
    }
}
