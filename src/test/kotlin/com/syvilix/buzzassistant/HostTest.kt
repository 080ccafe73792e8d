package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.Relay
import stubs.hostServer
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The program's calls to its company host, against the stand-in host (stubs/) on 127.0.0.1. */
class HostTest {
    private val dir = createTempDirectory().toFile()
    private val host = "127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val relay = Relay(dir)
    private val server = hostServer(relay, "127.0.0.1", host.substringAfter(':').toInt()).start()
    private val http = OkHttpClient()
    private val api = KageApi(http)
    private val base = "http://$host"

    init { KageLogin.testBuild = true }

    private val company = Company.current

    @AfterEach fun stop() { server.stop(0, 500); dir.deleteRecursively(); Company.current = company }

    private fun invite(code: String) = KageInvite.parse("$base/invite/$code")!!

    @Test fun `an invite link joins the company into its channel, once`() {
        val owner = Keys()
        val code = relay.createCompany()
        val joined = api.join(invite(code), owner)
        assertEquals(host, joined.host)
        assertFalse(joined.alreadyMember)
        val general = api.mainChannel(base, owner)
        assertTrue(general.isNotEmpty())
        // The owner's link brings a colleague into the same channel; it works only once.
        val link = api.inviteLink(base, owner)
        val amy = Keys()
        api.join(KageInvite.parse(link)!!, amy)
        assertEquals(general, api.mainChannel(base, amy))
        assertEquals(mapOf(owner.pubkeyHex to "owner", amy.pubkeyHex to "member"),
            api.members(base, amy).associate { it.pubkey to it.role })
        assertThrows<KageApi.Problem> { api.join(KageInvite.parse(link)!!, Keys()) }
    }

    @Test fun `an account saved after joining signs in with its password only`() {
        val priv = Keys.generatePrivate()
        api.join(invite(relay.createCompany()), Keys(priv))
        val account = KageLogin.parse("amy@$host")!!
        api.saveAccount(base, account, "correct horse battery", priv)
        assertContentEquals(priv, api.signIn(account, "correct horse battery"))
        assertThrows<KageApi.Problem> { api.signIn(account, "wrong horse battery") }
    }

    @Test fun `an assistant's office look is saved and read back`() {
        val owner = Keys()
        api.join(invite(relay.createCompany()), owner)
        val members = api.members(base, owner)
        val echo = Keys().pubkeyHex
        KageOffice.save(api, base, owner, members) { KageOffice.with(it, echo, "look_a") }
        KageOffice.looks.value = emptyMap()
        assertEquals(mapOf(echo to "look_a"), KageOffice.load(api, base, owner, members))
    }

    @Test fun `an uploaded file is read back by its hash`() {
        val owner = Keys()
        api.join(invite(relay.createCompany()), owner)
        Company.current = Company("test", host, "", owner.pubkeyHex, false, false)
        val blossom = Blossom(owner, base)
        val bytes = "a picture".toByteArray()
        val (d, sha) = blossom.putBlob(http, bytes, "image/png")
        assertEquals(sha, d.getString("sha256"))
        val out = blossom.download(http, d.getString("url"), dir.resolve("back.png"))
        assertContentEquals(bytes, out.readBytes())
    }

    @Test fun `the relay client signs in, hears a colleague's channel message and has its own stored`() = runBlocking {
        val owner = Keys()
        val amy = Keys()
        api.join(invite(relay.createCompany()), owner)
        api.join(KageInvite.parse(api.inviteLink(base, owner))!!, amy)
        val channel = api.mainChannel(base, owner)
        Company.current = Company("test", host, channel, owner.pubkeyHex, false, false)
        val mine = RelayClient(owner, http)
        val hers = RelayClient(amy, http)
        try {
            mine.start()
            hers.start()
            withTimeout(10_000) { listOf(mine, hers).forEach { c -> c.status.first { it == RelayStatus.CONNECTED } } }
            assertTrue(hers.publish(Event.sign(amy, 9, listOf(listOf("h", channel)), "hello")).first)
            withTimeout(10_000) { mine.messages.first { m -> m.any { it.content == "hello" && it.pubkey == amy.pubkeyHex } } }
            val line = Event.sign(owner, 9, listOf(listOf("h", channel)), "hi back")
            assertTrue(mine.publish(line).first)
            val stored = api.query(base, amy, JSONObject().put("ids", JSONArray().put(line.id)))
            assertEquals(listOf("hi back"), stored.map { it.content })
        } finally {
            // The clients have no stop: they are told not to reconnect before the host goes away.
            listOf(mine, hers).forEach { c -> synchronized(c.lock) { c.wanted = false; c.ws?.cancel() } }
        }
    }
}
