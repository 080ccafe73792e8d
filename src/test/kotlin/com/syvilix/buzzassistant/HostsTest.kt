package com.syvilix.buzzassistant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Which PC hosts the company's agents, from the hosts' status events and the member list. */
class HostsTest {
    private val now = 1_800_000_000L
    private fun host(pk: Char, updated: Long, agents: Int) = HostStatus(pk.toString().repeat(64), updated, "PC $pk",
        ClaudeAuth(null, null, true), emptyList(), emptyList(), List(agents) { HostAgent("$pk$it", "", "", null, null, false, null) })

    @Test
    fun `the host is the likeliest member host and non-members are candidates while online`() {
        val stale = host('a', now - 3600, 5)       // a member, but offline
        val busy = host('b', now - 60, 3)
        val fresher = host('c', now - 30, 1)        // online and newest: the likeliest
        val guest = host('d', now - 10, 1)          // online, not a member
        val gone = host('e', now - 9000, 1)         // offline, not a member
        val members = listOf("a", "b", "c").map { KageApi.Member(it.repeat(64), "member") }
        // stale is an hour old, so it is offline but still listed because it is a member. gone is
        // offline and not a member, so it is removed. guest is online but not a member, so it is
        // only a candidate.
        val found = KageHostApi.lookup(listOf(stale, busy, fresher, guest, gone), members, now)
        assertEquals(fresher, found.host)
        assertEquals(listOf(stale, busy, fresher), found.hosts)
        assertEquals(listOf(guest), found.candidates)
        assertEquals(listOf(gone), found.removed)
        // pick by pubkey overrides the likeliest host.
        assertEquals(busy, found.pick(busy.pubkey).host)
    }
}
