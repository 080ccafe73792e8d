/*
 * Checks trayTitle, which gives a tray card's title for a chat message or null when no card should
 * show. It covers each notify mode, mentions, questions, messages addressed to someone else, and
 * history.
 */
package com.syvilix.desktop

import com.syvilix.buzzassistant.ChannelNotify
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class NotifyTest {
    private val me = Keys()
    private val kim = Keys()
    private val since = System.currentTimeMillis() / 1000

    /**
     * Fixes the sender's name as Kim, the reader as me and the sign-in time as since; seen is the
     * chat's read mark.
     */
    private fun title(ev: Event, mode: ChannelNotify, seen: Long? = null) = trayTitle(ev, "Kim", mode, seen, since, me.pubkeyHex, null)

    @Test
    fun aMessagePopsOnlyWhenNewForMeAndAllowedByTheChatsMode() {
        val plain = Event.sign(kim, 9, emptyList(), "lunch at noon")
        val atMe = Event.sign(kim, 9, listOf(listOf("p", me.pubkeyHex)), "@Me the report is in")
        assertEquals("Kim", title(plain, ChannelNotify.ALL))
        assertNull(title(plain, ChannelNotify.MENTIONS))
        // A p tag naming me counts as a mention, which adds the @ to the title.
        assertEquals("Kim @", title(atMe, ChannelNotify.MENTIONS))
        assertNull(title(atMe, ChannelNotify.OFF))
        assertTrue(title(Event.sign(kim, 9, emptyList(), "are you free?"), ChannelNotify.ALL)!!.contains("❓"))
        // Addressed to someone else: no card even under All.
        assertNull(title(Event.sign(kim, 9, listOf(listOf("p", Keys().pubkeyHex)), "@Echo sum this"), ChannelNotify.ALL))
        // History: said before signing in, or up to the chat's seen mark.
        assertNull(title(Event.sign(kim, 9, emptyList(), "lunch at noon", since - 60), ChannelNotify.ALL))
        assertNull(title(plain, ChannelNotify.ALL, seen = plain.createdAt))
    }
}
