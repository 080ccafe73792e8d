/*
 * Exercises the program's HTTP calls to a company host, using a host server started on a free
 * loopback port and backed by a Relay in a temp directory. JUnit builds a new instance for each
 * test, so each test gets its own directory, port, relay and server. Each test also creates its
 * own company and joins it with fresh keys. After each test the server stops, the directory is
 * deleted and Company.current is restored.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Keys
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.Relay
import stubs.hostServer
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.createTempDirectory
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The program's calls to its company host, against the stand-in host (stubs/) on 127.0.0.1. */
class HostTest {
    private val dir = createTempDirectory().toFile()
    /**
     * The port is found by opening and closing a socket. Field order matters: server, declared
     * below, reads host and relay.
     */
    private val host = "127.0.0.1:" + ServerSocket(0).use { it.localPort }
    private val relay = Relay(dir)
    private val server = hostServer(relay, "127.0.0.1", host.substringAfter(':').toInt()).start()
    private val http = OkHttpClient()
    private val api = KageApi(http)
    private val base = "http://$host"

    /**
     * Runs after the field initialisers above, so testBuild is turned on after the server has
     * started but before any test makes a call.
     */
    init { KageLogin.testBuild = true }

    private val company = Company.current

    @AfterEach fun stop() { server.stop(0, 500); dir.deleteRecursively(); Company.current = company }

    /**
     * The !! assumes these local links always parse; plain http is accepted here because the
     * address is loopback.
     */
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
        // The colleague already used this link, so a third join with it is rejected.
        assertThrows<KageApi.Problem> { api.join(KageInvite.parse(link)!!, Keys()) }
    }

    @Test fun `an account saved after joining signs in with its password only`() {
        val priv = Keys.generatePrivate()
        api.join(invite(relay.createCompany()), Keys(priv))
        val account = KageLogin.parse("amy@$host")!!
        api.saveAccount(base, account, "correct horse battery", priv)
        // signIn returns the same private key bytes that were saved under this password.
        assertContentEquals(priv, api.signIn(account, "correct horse battery"))
        assertThrows<KageApi.Problem> { api.signIn(account, "wrong horse battery") }
    }

    @Test fun `an assistant's office look is saved and read back`() {
        val owner = Keys()
        api.join(invite(relay.createCompany()), owner)
        val members = api.members(base, owner)
        val echo = Keys().pubkeyHex
        KageOffice.save(api, base, owner, members) { KageOffice.with(it, echo, "look_a") }
        // Clearing the cached looks makes load read them back from the host rather than from
        // memory.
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
        // The host's reported hash must equal the one putBlob returns, and the returned URL must
        // download the same bytes.
        assertEquals(sha, d.getString("sha256"))
        val out = blossom.download(http, d.getString("url"), dir.resolve("back.png"))
        assertContentEquals(bytes, out.readBytes())
    }

    @Test fun `a building pack the owner publishes offers its looks by name`() {
        val owner = Keys()
        api.join(invite(relay.createCompany()), owner)
        // The fifth argument turns on the office edition for the pack.
        Company.current = Company("test", host, "", owner.pubkeyHex, true, false)
        OfficeBuildingPack.root = dir.resolve("office")
        // A minimal team sheet: one side named fox with one idle group, plus a credit row.
        // lookLabel turns that row's label "Fox（a sheet）" into "Fox", dropping the bracketed part.
        val side = JSONObject().put("tall", 48).put("groups", JSONArray().put(JSONArray().put("idle").put(1)))
            .put("idle", JSONArray().put(0)).put("walk", JSONArray().put(0)).put("rects", "0,0,32,48,16,46")
        val team = JSONObject().put("v", 1).put("sides", JSONObject().put("fox", side))
            .put("credits", JSONArray().put(JSONArray(listOf("fox", "Fox（a sheet）", "me", "here"))))
        val zip = dir.resolve("pack.zip")
        // The zip holds the manifest, the team JSON and every file named in FLOORS, each a small
        // text entry.
        ZipOutputStream(zip.outputStream()).use { z ->
            fun put(name: String, text: String) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            put(OfficeBuildingPack.MANIFEST, JSONObject().put("v", 1).put("layout", OfficeBuildingPack.LAYOUT).toString())
            put(OfficeBuildingPack.TEAM, team.toString())
            OfficeBuildingPack.FLOORS.forEach { put(it, "floor") }
        }
        try {
            OfficeBuildingPack.publish(http, owner, Company.current, zip)
            OfficeBuildingPack.refresh(http, owner)
            assertEquals(listOf("fox"), Office.pickOrder())
            assertEquals("Fox", Office.lookLabel("fox"))
        } finally { OfficeBuildingPack.root = null; OfficeBuildingPack.resetForTest() }
    }
}
