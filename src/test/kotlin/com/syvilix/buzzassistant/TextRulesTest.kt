package com.syvilix.buzzassistant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.time.LocalDateTime

/** What the message text itself tells: calendar hints, highlighted spans, who a message is for. */
class TextRulesTest {
    /**
     * Relative dates below count from this Wednesday morning.
     */
    private val now = LocalDateTime.of(2026, 3, 4, 10, 0) // a Wednesday

    @Test
    fun `due hints read dates and times from a sentence that schedules something`() {
        val f = DueDetect.find("好的。明天下午3点半开会，记得带资料", now)!!
        // "Tomorrow afternoon half past three" resolves to March 5 at 15:30.
        assertEquals(LocalDateTime.of(2026, 3, 5, 15, 30), f.at)
        assertEquals(true, f.hasTime)
        // A time alone, already past today, without a keyword is no hint; with one it is tomorrow.
        assertNull(DueDetect.find("我9:30到了", now))
        assertEquals(LocalDateTime.of(2026, 3, 5, 9, 30), DueDetect.find("9:30 meeting", now)!!.at)
        // 12am is midnight, and it is already past today, so it falls on tomorrow.
        assertEquals(LocalDateTime.of(2026, 3, 5, 0, 0), DueDetect.find("meeting at 12am", now)!!.at)
        // A month-day already past rolls to next year and, without a time, sits at 09:00.
        assertEquals(LocalDateTime.of(2027, 1, 2, 9, 0), DueDetect.find("1月2日截止", now)!!.at)
        // Next Tuesday from Wednesday the 4th is the 10th, at 09:00 because no time is given.
        assertEquals(LocalDateTime.of(2026, 3, 10, 9, 0), DueDetect.find("下周二交货", now)!!.at)
    }

    @Test
    fun `highlights find phones, money, times and addresses without overlap, in text order`() {
        val text = "地址：No. 5, Jalan Ampang 50450\n电话 +60 12-345 6789，RM 1,200 周五 下午3点"
        val spans = Highlights.find(text)
        // The weekday and the afternoon hour come out as two separate TIME spans.
        assertEquals(listOf(Highlights.Kind.ADDRESS, Highlights.Kind.PHONE, Highlights.Kind.MONEY, Highlights.Kind.TIME, Highlights.Kind.TIME), spans.map { it.kind })
        // The phone URL keeps the plus sign and the digits only.
        assertEquals("tel:+60123456789", spans[1].url)
        assertEquals("RM 1,200", text.substring(spans[2].start, spans[2].end))
    }

    @Test
    fun `a message is addressed by @all, by an explicit @name, or by a leading name`() {
        val people = listOf("p1" to "Anna", "p2" to "Annabel", "p3" to "Bob")
        assertEquals(listOf("p1", "p2", "p3"), addressMessage("@all 开会", people).mentions)
        assertEquals(Addressed(listOf("p3"), "hi @bob"), addressMessage("hi @bob", people))
        // An @name that another name begins is not that other name's.
        assertEquals(listOf("p2"), addressMessage("hi @Annabel", people).mentions)
        // A leading name followed by a full-width comma becomes an explicit @ in the name's own
        // case.
        assertEquals(Addressed(listOf("p2"), "@Annabel 看一下"), addressMessage("annabel，看一下", people))
        // "Annax" is not "Anna": a name must end where the word ends.
        assertEquals(Addressed(emptyList(), "Annax hello"), addressMessage("Annax hello", people))
        assertEquals(listOf("p9"), threadMentions(emptyList(), listOf("p9"), isChannel = false))
        // A channel thread doesn't inherit the earlier mentions.
        assertEquals(emptyList<String>(), threadMentions(emptyList(), listOf("p9"), isChannel = true))
    }
}
