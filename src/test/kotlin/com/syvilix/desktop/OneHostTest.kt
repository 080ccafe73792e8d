package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageLogin
import com.syvilix.buzzassistant.RelayStatus
import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import stubs.Relay
import stubs.hostServer
import kotlin.test.AfterTest
import kotlin.test.assertEquals

/** One stand-in company host on a free loopback port for each test, stopped after it, with the program's data in a temporary folder. */
abstract class OneHostTest {
    /**
     * Port 0 yields a free port, and the socket is closed so the server can bind it.
     */
    protected val port = ServerSocket(0).use { it.localPort }
    protected val host = Relay(Files.createTempDirectory("host").toFile())
    private val server = hostServer(host, "127.0.0.1", port).start(wait = false)
    /**
     * Company.current is global and joins change it, so it is saved here and put back after each
     * test.
     */
    private val company = Company.current

    init {
        // Plain ws/http is allowed only to loopback, and only in a test build.
        KageLogin.testBuild = true
    }

    companion object {
        // Before anything reads dataDir, so the program keeps its files in a temporary folder.
        init { System.setProperty("lucasai.dir", Files.createTempDirectory("data").toString()) }
    }

    @AfterTest
    fun stop() { server.stop(0, 500); Company.current = company }

    /** A new program that joined a fresh company on the host as its owner, connected to the relay. */
    protected suspend fun ownerApp(): DesktopApp {
        val app = DesktopApp()
        // The invite is a new company's link on this host, so the program joins as its owner;
        // kageEnter returns true on entry.
        assertEquals(true, app.kageEnter(app.kageStart().join("http://127.0.0.1:$port/invite/${host.createCompany()}").company))
        // Each test begins connected; the wait gives up after 15 s.
        withTimeout(15_000) { app.relay.status.first { it == RelayStatus.CONNECTED } }
        return app
    }
}
