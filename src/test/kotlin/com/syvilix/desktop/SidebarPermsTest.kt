package com.syvilix.desktop

import com.syvilix.buzzassistant.KagePerms
import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail

/** A restricted member's sidebar, through the filters it is drawn with, against the stand-in host. */
class SidebarPermsTest : OneHostTest() {
    @Test
    fun restrictedMemberSeesOnlyTheChannelsAndAssistantsAllowed() = runBlocking {
        val owner = Keys(Keys.generatePrivate())
        // The owner claims a freshly made company directly on the host, so no program runs as
        // owner.
        host.claim(owner.pubkeyHex, host.createCompany())
        // An assistant that a host PC runs (on no member list), and a member put in a channel their permissions leave out.
        val agent = Keys(Keys.generatePrivate())
        host.claim(agent.pubkeyHex, host.mintInvite("assistant"))
        // A kind 0 profile with a four-field auth tag naming the owner, the shape read as an
        // assistant.
        host.publish(Event.sign(agent, 0, listOf(listOf("auth", owner.pubkeyHex, "", "")), """{"name":"Echo"}"""), agent.pubkeyHex)
        val app = DesktopApp()
        val joined = app.kageStart().join("http://127.0.0.1:$port/invite/${host.mintInvite("member")}")
        val me = Keys(joined.priv).pubkeyHex
        // Kind 9007 makes the sales group and kind 9000 adds me, so only the permission event
        // keeps it out.
        host.publish(Event.sign(owner, 9007, listOf(listOf("h", "sales"), listOf("name", "sales")), ""), owner.pubkeyHex)
        host.publish(Event.sign(owner, 9000, listOf(listOf("h", "sales"), listOf("p", me)), ""), owner.pubkeyHex)
        host.publish(KagePerms(me, use = null, see = emptySet(), channels = setOf(joined.company.channel)).toEvent(owner), owner.pubkeyHex)
        assertEquals(true, app.kageEnter(joined.company))
        app.refreshKageHosts()
        // Polls because five separate relay states must all be filled before the filters mean
        // anything; it fails after 15 seconds.
        val until = System.currentTimeMillis() + 15_000
        while (!(owner.pubkeyHex in app.relay.kageRoles.value && "sales" in app.relay.channels.value &&
                agent.pubkeyHex in app.relay.members.value && agent.pubkeyHex in app.relay.agentProfiles.value &&
                app.relay.permEvents.value.isNotEmpty())) {
            if (System.currentTimeMillis() > until) fail("timed out waiting for the channel, the assistant and the permissions")
            Thread.sleep(100)
        }
        assertEquals(emptyMap(), app.openChannels(app.relay.channels.value))
        assertEquals(listOf(owner.pubkeyHex), app.colleagues(app.relay.members.value))
        assertTrue(app.relay.dmHiddenByPerms(listOf(agent.pubkeyHex), app.knownAgents()))
        assertFalse(agent.pubkeyHex in app.assistants())
        app.signOut()
    }
}
