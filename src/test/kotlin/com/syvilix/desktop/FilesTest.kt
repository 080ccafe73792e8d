package com.syvilix.desktop

import com.syvilix.buzzassistant.KageLogin
import com.syvilix.buzzassistant.RelayStatus
import java.io.File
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

/** Files sent through the program's send path, against the stand-in host on a free loopback port. */
class FilesTest {
    private val port = ServerSocket(0).use { it.localPort }
    private val host = Relay(Files.createTempDirectory("host").toFile())
    private val server = hostServer(host, "127.0.0.1", port).start(wait = false)

    init { KageLogin.testBuild = true }

    companion object {
        init { System.setProperty("lucasai.dir", Files.createTempDirectory("data").toString()) }
    }

    @AfterTest
    fun stop() { server.stop(0, 500) }

    @Test
    fun sentFileShowsUnderItsOwnName() = runBlocking {
        val app = DesktopApp()
        val joined = app.kageStart().join("http://127.0.0.1:$port/invite/${host.createCompany()}")
        assertEquals(true, app.kageEnter(joined.company))
        withTimeout(15_000) { app.relay.status.first { it == RelayStatus.CONNECTED } }
        val notes = File(Files.createTempDirectory("send").toFile(), "notes.txt").apply { writeText("buy milk") }
        assertNull(app.send("", listOf(Attachment(notes, mimeOf(notes))), null, null))
        val item = withTimeout(15_000) {
            app.relay.messages.first { m -> fileItems(app, m).isNotEmpty() }.let { fileItems(app, it).single() }
        }
        assertEquals("notes.txt", item.name)
        assertEquals(FileKind.DOC, item.kind)
        app.signOut()
    }
}
