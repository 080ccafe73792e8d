/*
 * Checks the parsers used when joining a company. None of them needs the network: invite links
 * found inside free text, name@company sign-in names, the saved company list's JSON round trip,
 * and pairing QR URIs. Only the sign-in test touches the global KageLogin.testBuild, and it
 * restores the earlier value in finally.
 */
package com.syvilix.buzzassistant

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Joining a company: invite links, `name@company` sign-in, the remembered list, QR pairing. */
class JoinRulesTest {
    @Test
    fun `an invite link is found inside pasted text and plaintext is refused off loopback`() {
        // The host is lower-cased while the code keeps its case, and the text around the link is
        // ignored.
        val inv = KageInvite.parse("老板说：https://Acme.relay-host.example/invite/AbCd_1234-xyz 快点加入")
        assertEquals(KageInvite("acme.relay-host.example", "AbCd_1234-xyz", true), inv)
        assertEquals("https://acme.relay-host.example", inv!!.relayHttp)
        // Off loopback, plain http makes parse return null, while problem explains the refusal and
        // mentions https. A code as short as "short" is also refused.
        assertNull(KageInvite.parse("http://acme.relay-host.example/invite/AbCd1234"))
        assertTrue(KageInvite.problem("http://acme.relay-host.example/invite/AbCd1234")!!.contains("https"))
        assertNull(KageInvite.parse("https://acme.relay-host.example/invite/short"))
        assertNull(KageInvite.problem(""))
    }

    @Test
    fun `sign-in names map to the company host, and loopback needs the test build`() {
        // The name is trimmed and lower-cased. A bare company name expands to a host under
        // relay-host.example, and the full host form gives back the short company name.
        val acc = KageLogin.parse(" Amy@Chen ")!!
        assertEquals("chen.relay-host.example", acc.host)
        assertEquals("amy@chen", acc.toString())
        assertEquals("chen", KageLogin.parse("amy@chen.relay-host.example")!!.company)
        assertNotNull(KageLogin.problem("amy"))
        assertNotNull(KageLogin.problem("-amy@chen"))
        // testBuild is global, so its value is saved and restored. With it off a loopback host is
        // refused; with it on the host parses with tls false.
        val was = KageLogin.testBuild
        try {
            KageLogin.testBuild = false
            assertNull(KageLogin.parse("amy@127.0.0.1:7000"))
            KageLogin.testBuild = true
            assertEquals(false, KageLogin.parse("amy@127.0.0.1:7000")!!.tls)
        } finally { KageLogin.testBuild = was }
    }

    @Test
    fun `the company list survives JSON and a later row for the same relay replaces the earlier`() {
        val a = Company("A", "a.example", "general", "pk1", false)
        val b = Company("B", "b.example", "main", "pk2", false, tls = true)
        val newerA = a.copy(channel = "ops")
        // a and newerA share the relay a.example, so the later row wins but keeps the first row's
        // place, giving [newerA, b]. Text that is not JSON gives an empty list instead of
        // throwing.
        val back = Company.listFromJson(Company.listToJson(listOf(a, b, newerA)))
        assertEquals(listOf(newerA, b), back)
        assertEquals(emptyList<Company>(), Company.listFromJson("not json"))
    }

    @Test
    fun `a pairing QR gives the source key, secret and relay and anything off is refused`() {
        val pub = "ab".repeat(32)
        val secret = "0".repeat(63) + "1"
        // The relay arrives percent-encoded and comes back decoded. The hex key and secret each
        // become 32 bytes, so the secret's last byte is 1.
        val uri = PairingUri.parse("nostrpair://$pub?secret=$secret&relay=wss%3A%2F%2Frelay.example")
        assertEquals("wss://relay.example", uri.relay)
        assertEquals(0xab.toByte(), uri.sourcePub[0])
        assertEquals(1.toByte(), uri.secret[31])
        // Each variant changes one thing from the good URI: the scheme, the secret, the key's
        // case, the relay scheme, or an added v or mode parameter. Every one must throw
        // IllegalArgumentException.
        for (bad in listOf(
            "https://$pub?secret=$secret&relay=wss://r",
            "nostrpair://$pub?secret=${"0".repeat(64)}&relay=wss://r",
            "nostrpair://${pub.uppercase()}?secret=$secret&relay=wss://r",
            "nostrpair://$pub?secret=$secret&relay=https://r",
            "nostrpair://$pub?secret=$secret&relay=wss://r&v=2",
            "nostrpair://$pub?secret=$secret&relay=wss://r&mode=restore",
        )) assertThrows(IllegalArgumentException::class.java) { PairingUri.parse(bad) }
    }
}
