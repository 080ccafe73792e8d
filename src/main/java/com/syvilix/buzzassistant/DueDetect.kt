/*
 * Finds the first sentence in a text that reads like a schedule entry and returns it as a titled
 * date-time, resolved against a reference moment. find splits the text into sentences and asks
 * dateIn and timeIn separately. A sentence with only one of the two must also match a keyword. A
 * missing date becomes today or tomorrow, depending on whether the time is still ahead of now. A
 * missing time defaults to 09:00 with hasTime false.
 */
package com.syvilix.buzzassistant

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

/** 从文本里抓"该记日历"的句子：日期/时刻、会议/截止/提醒/预约… */
object DueDetect {

    /**
     * hasTime is false when at carries the 09:00 default instead of a time from the text.
     */
    data class Found(val title: String, val at: LocalDateTime, val hasTime: Boolean)

    private val KEYWORDS = Regex("见面|开会|会议|约了?|截止|deadline|提醒|记得|到期|due|meeting|appointment|预约|航班|flight|面试|交货|付款日|签约", RegexOption.IGNORE_CASE)

    private val WEEKDAY = Regex("(下下|下)?(?:星期|礼拜|周)([一二三四五六日天])")
    private val MONTH_DAY = Regex("(\\d{1,2})月(\\d{1,2})[日号]")
    private val RELATIVE = Regex("今天|今晚|明天|明早|明晚|后天")
    private val CN_TIME = Regex("(凌晨|早上|上午|中午|下午|晚上|傍晚)?\\s?(\\d{1,2})\\s?[点:：]\\s?(\\d{1,2})?\\s?(半)?")
    private val CLOCK = Regex("(\\d{1,2})[:：](\\d{2})\\s?(am|pm)?", RegexOption.IGNORE_CASE)
    private val AMPM = Regex("\\b(\\d{1,2})\\s?(am|pm)\\b", RegexOption.IGNORE_CASE)

    fun find(text: String, now: LocalDateTime = LocalDateTime.now()): Found? {
        /**
         * The first qualifying sentence wins, so later sentences are never examined.
         */
        for (sentence in text.split(Regex("[。！!？?\\n；;]")).map { it.trim() }.filter { it.isNotEmpty() }) {
            val date = dateIn(sentence, now.toLocalDate())
            val time = timeIn(sentence)
            if (date == null && time == null) continue            // 没日期也没时刻 → 非日程
            if ((date == null || time == null) && !KEYWORDS.containsMatchIn(sentence)) continue
            // time is non-null here because sentences with neither part were skipped; e.g. now
            // 15:00 and "下午3点" gives 15:00, which is not after now, so the entry lands tomorrow.
            val d = date ?: if (time!! > now.toLocalTime()) now.toLocalDate() else now.toLocalDate().plusDays(1)
            val title = sentence.replace(Regex("[*_`>#]"), "").take(40)
            return Found(title, LocalDateTime.of(d, time ?: LocalTime.of(9, 0)), time != null)
        }
        return null
    }

    private fun dateIn(s: String, today: LocalDate): LocalDate? {
        // Relative words are checked first, then month-day, then weekday; the first family found
        // decides.
        RELATIVE.find(s)?.let {
            return when (it.value) {
                "今天", "今晚" -> today
                "明天", "明早", "明晚" -> today.plusDays(1)
                else -> today.plusDays(2)
            }
        }
        MONTH_DAY.find(s)?.let { m ->
            val d = runCatching { LocalDate.of(today.year, m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull() ?: return null
            // A past month-day rolls to next year; e.g. today 12-20 with "1月5日" gives next 1-05.
            return if (d < today) d.plusYears(1) else d
        }
        WEEKDAY.find(s)?.let { m ->
            val dow = DayOfWeek.of("一二三四五六日".indexOf(m.groupValues[2].replace("天", "日")) + 1)
            val next = today.with(TemporalAdjusters.nextOrSame(dow))
            return when (m.groupValues[1]) {
                "下" -> today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).with(TemporalAdjusters.nextOrSame(dow))
                "下下" -> today.with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(1).with(TemporalAdjusters.nextOrSame(dow))
                else -> next
            }
        }
        return null
    }

    private fun timeIn(s: String): LocalTime? {
        CLOCK.find(s)?.let { m ->
            var h = m.groupValues[1].toInt()
            val min = m.groupValues[2].toInt()
            val ap = m.groupValues[3].lowercase()
            if (ap == "pm" && h < 12) h += 12
            if (ap == "am" && h == 12) h = 0
            // With no am/pm, an evening word anywhere in the sentence moves hours below 12 to the
            // afternoon; e.g. "晚上8:00" gives 20:00.
            if (ap.isEmpty() && s.contains(Regex("下午|晚上|傍晚|今晚|明晚")) && h < 12) h += 12
            return runCatching { LocalTime.of(h, min) }.getOrNull()
        }
        AMPM.find(s)?.let { m ->
            var h = m.groupValues[1].toInt()
            if (m.groupValues[2].lowercase() == "pm" && h < 12) h += 12
            if (m.groupValues[2].lowercase() == "am" && h == 12) h = 0
            return runCatching { LocalTime.of(h, 0) }.getOrNull()
        }
        CN_TIME.find(s)?.let { m ->
            if (m.value.contains('点') || m.groupValues[1].isNotEmpty()) {
                var h = m.groupValues[2].toInt()
                // 半 overrides minutes; e.g. "下午3点半" gives 15:30.
                val min = if (m.groupValues[4].isNotEmpty()) 30 else if (m.groupValues[3].isNotEmpty()) m.groupValues[3].toInt() else 0
                when (m.groupValues[1]) {
                    "下午", "傍晚", "晚上" -> if (h < 12) h += 12
                    "中午" -> if (h < 6) h += 12
                    "" -> if (s.contains(Regex("今晚|明晚")) && h < 12) h += 12
                }
                return runCatching { LocalTime.of(h, min) }.getOrNull()
            }
        }
        return null
    }
}
