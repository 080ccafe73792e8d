/*
 * Covers RelayClient behaviour that needs no live relay. It checks the catch-up point read from a
 * CatchUpStore and how RelayClient.Failure sorts publish failures. It also checks how the host
 * roster decides whether a proxied answer settles an ask in Waiting.ofChats.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RelayClientTest {
    @Test
    fun `the catch-up point the last run saved is owed at start, but never more than a week back`() {
        // The store returns the given value and ignores saves, so owedCatchUpFrom shows only how
        // the client treats what was loaded.
        fun owed(saved: Long) = RelayClient(Keys(), OkHttpClient(), catchUpStore = object : CatchUpStore {
            override fun load() = saved
            override fun save(from: Long) {}
        }).owedCatchUpFrom
        val now = System.currentTimeMillis() / 1000
        assertEquals(now - 3600, owed(now - 3600))
        val week = 7 * 86400L
        // A point 30 days back is clamped to a week before now; the 5-second slack covers the
        // clock moving between the two reads.
        assertTrue(owed(now - 30 * 86400) in (now - week)..(now - week + 5))
        // A saved 0 comes back as 0 rather than being clamped to a week ago.
        assertEquals(0L, owed(0L))
    }

    @Test
    fun `a publish with no connection fails as not sent and is kept to send again, a refusal is not`() {
        val relay = RelayClient(Keys(), OkHttpClient())
        val (ok, msg) = runBlocking { relay.publish(Event.sign(Keys(), 9, emptyList(), "hi")) }
        assertFalse(ok)
        assertTrue(RelayClient.Failure.notSent(msg))
        assertTrue(RelayClient.Failure.waits(msg))
        // waits keeps the unsent failure and DROPPED for sending again, but not a refusal such as
        // a membership block.
        assertTrue(RelayClient.Failure.waits(RelayClient.Failure.DROPPED))
        assertFalse(RelayClient.Failure.waits("blocked: not a channel member"))
    }

    @Test
    fun `an answer for the user settles an ask only once a host PC is known to run its writer`() {
        val relay = RelayClient(Keys(), OkHttpClient())
        val (asker, agent) = Keys() to Keys()
        val ask = Event.sign(asker, 9, listOf(listOf("p", Config.LUCAS_KEYS.first())), "Ship\n❓1. Ship today?\nA. Yes\nB. No")
        val proxy = Event.sign(agent, 9, listOf(listOf("q", ask.id)), "${Choices.PROXY}Ship\n1. A：Yes")
        // relay::proxyTrusted is read on each call, so the same chats give a different open list
        // once the roster changes.
        fun open() = Waiting.ofChats(listOf(ask, proxy), emptyMap(), emptyList(), emptySet(), emptyMap(), Config.LUCAS_KEYS, relay::proxyTrusted)
        assertEquals(listOf(ask.id), open().map { it.id })
        // With the agent's key in the roster's second set, proxyTrusted accepts its proxy answer
        // and the ask drops out of the open list.
        relay.kageHosts.value = HostRoster(emptySet(), setOf(agent.pubkeyHex))
        assertEquals(emptyList<String>(), open().map { it.id })
    }
}
