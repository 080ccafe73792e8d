package com.syvilix.desktop

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.KageLogin
import java.net.ServerSocket
import java.nio.file.Files
import stubs.Relay
import stubs.hostServer
import kotlin.test.AfterTest

/** One stand-in company host on a free loopback port for each test, stopped after it, with the program's data in a temporary folder. */
abstract class OneHostTest {
    protected val port = ServerSocket(0).use { it.localPort }
    protected val host = Relay(Files.createTempDirectory("host").toFile())
    private val server = hostServer(host, "127.0.0.1", port).start(wait = false)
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
}
