package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageLogin
import com.syvilix.buzzassistant.RelayStatus
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.Relay
import stubs.hostServer
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The settings' company and channel jobs, against two stand-in company hosts on free loopback ports. */
class SettingsHostTest {
    private val hosts = List(2) { Relay(Files.createTempDirectory("host").toFile()) }
    /**
     * Port 0 gets a free port from the system; the socket is closed at once so the host server can
     * bind that port.
     */
    private val ports = List(2) { ServerSocket(0).use { it.localPort } }
    private val servers = hosts.indices.map { hostServer(hosts[it], "127.0.0.1", ports[it]).start(wait = false) }
    private val company = Company.current

    init {
        KageLogin.testBuild = true
    }

    companion object {
        init { System.setProperty("lucasai.dir", Files.createTempDirectory("data").toString()) }
    }

    @AfterTest
    fun stop() { servers.forEach { it.stop(0, 500) }; Company.current = company }

    /**
     * Creates a company on host i and joins it through an invite link on that host, returning the
     * company to pass to kageEnter.
     */
    private fun join(app: DesktopApp, i: Int): Company =
        app.kageStart().join("http://127.0.0.1:${ports[i]}/invite/${hosts[i].createCompany()}").company

    private suspend fun connected(app: DesktopApp) =
        withTimeout(15_000) { app.relay.status.first { it == RelayStatus.CONNECTED } }

    @Test
    fun switchingCompaniesEntersTheOtherWithItsStoredKey() = runBlocking {
        val app = DesktopApp()
        val a = join(app, 0)
        assertEquals(true, app.kageEnter(a))
        val me = app.keys.pubkeyHex
        // Joining another from the start page keeps the first one's key.
        app.kageLeave()
        val b = join(app, 1)
        assertEquals(true, app.kageEnter(b))
        // Both companies stay in the stored list after leaving the first.
        assertTrue(KageCompanies.list(app.prefs).map { it.relayHost }.containsAll(listOf(a.relayHost, b.relayHost)))
        app.kageSwitch(a).join()
        assertEquals(a.relayHost, Company.current.relayHost)
        // The key after switching back equals the one made for a, so the first company's key was
        // kept.
        assertEquals(me, app.keys.pubkeyHex)
        connected(app)
        app.kageStart().forget(b)
        assertNull(KageCompanies.vault(b.relayHost).load())
        app.signOut()
    }

    @Test
    fun aNewChannelIsMadeThenRenamedAndTheSidebarFollows() = runBlocking {
        val app = DesktopApp()
        assertEquals(true, app.kageEnter(join(app, 0)))
        connected(app)
        assertNull(newChannel(app, "design"))
        val id = app.relay.channels.value.entries.single { it.value == "design" }.key
        assertNull(renameChannel(app, id, "design team"))
        assertEquals("design team", app.relay.channels.value[id])
        assertEquals(listOf("design team", "general"), loadChannels(KageApi(app.http), Company.current, app).map { it.name })
        // The relay refuses a second channel of that name; its reason comes back in words.
        assertEquals(KageApi(app.http).channelProblem(409, "already exists", "Design Team"), newChannel(app, "Design Team"))
        app.signOut()
    }
}
