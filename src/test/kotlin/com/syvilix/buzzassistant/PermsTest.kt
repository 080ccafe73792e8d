/*
 * Exercises PermsDraft, the editable form of KagePerms, and how it turns back into stored perms
 * and events. The first test walks toggles on an empty draft. The second loads a draft from
 * existing perms and saves it. It then checks that KagePerms.latest only counts events signed by
 * keys that KagePerms.trusted accepts from the role map.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Keys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Editing a member's permissions: the draft's toggles, what is stored, and whose perms count. */
class PermsTest {
    private val member = "m".repeat(64)

    @Test
    fun `draft toggles keep use inside see and topics bring and take their channels`() {
        val topics = listOf(ChannelTopic("t1", "Sales", listOf("c1", "c2")), ChannelTopic("t2", "Ops", listOf("c2")))
        var d = PermsDraft(use = emptySet(), see = emptySet(), channels = setOf("main"))
        d = d.toggleUse("a1", true)
        assertEquals(emptySet<String>(), d.use) // not seen, so it can't be used
        // Unseeing a1 also drops it from use, even though it had just been made usable.
        d = d.toggleSee("a1", true).toggleUse("a1", true).toggleSee("a1", false)
        assertEquals(emptySet<String>(), d.use)
        d = d.toggleTopic("t1", true, listOf("c1", "c2"), topics, "main").toggleTopic("t2", true, listOf("c2"), topics, "main")
        // Both topics bring c2, so unticking t1 removes only c1. c2 stays because t2 still brings
        // it, and the default channel main stays too.
        d = d.toggleTopic("t1", false, listOf("c1", "c2"), topics, "main")
        assertEquals(setOf("main", "c2"), d.channels)
        assertEquals(setOf("t2"), d.topics)
    }

    @Test
    fun `a stored draft keeps ids outside the lists, saves defaults as null and only owners' events count`() {
        val current = KagePerms(member, use = setOf("old"), see = setOf("old", "a1"), channels = setOf("far"))
        // Only ids in the given lists reach the draft, so old and far are hidden here, yet toPerms
        // puts them back from current.
        val d = PermsDraft.from(current, listOf("a1", "a2"), listOf("main", "c1"), "main")
        assertEquals(setOf("a1"), d.see)
        val p = d.toggleSee("a2", true).toPerms(member, listOf("a1", "a2"), listOf("main", "c1"), "main", current)
        assertEquals(setOf("old", "a1", "a2"), p.see)
        assertEquals(setOf("old"), p.use)
        assertEquals(setOf("far", "main"), p.channels)
        // A draft granting every listed id and only the default channel saves as the same value as
        // KagePerms.default_.
        val open = PermsDraft(setOf("a1"), setOf("a1"), setOf("main")).toPerms(member, listOf("a1"), listOf("main"), "main", null)
        assertEquals(KagePerms.default_(member), open)

        val owner = Keys()
        val stranger = Keys()
        val roles = mapOf(owner.pubkeyHex to "owner", stranger.pubkeyHex to "admin", member to "member")
        val events = listOf(p.toEvent(owner, 100), open.toEvent(stranger, 200))
        assertEquals(p, KagePerms.latest(events, KagePerms.trusted(roles))[member])
        // The stranger holds the admin role, yet with only its event the member gets no perms:
        // trusted admits the owner key here but not that admin.
        assertNull(KagePerms.latest(listOf(open.toEvent(stranger, 200)), KagePerms.trusted(roles))[member])
    }
}
