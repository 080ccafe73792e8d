package com.syvilix.desktop

import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import stubs.Relay
import stubs.hostServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A message's "Translate" action against the stand-in translation on the company host. */
class TranslateTest {
    @Test
    fun translateGoesToTheOtherLanguageAndAFailureCarriesItsReason() = runBlocking {
        // Its own server rather than OneHostTest's, so the test can stop it partway through.
        val port = ServerSocket(0).use { it.localPort }
        val server = hostServer(Relay(Files.createTempDirectory("host").toFile()), "127.0.0.1", port).start(wait = false)
        val app = DesktopApp()
        try {
            System.setProperty("kage.translate", "http://127.0.0.1:$port")
            // Markdown is stripped before it goes; Chinese goes to English, anything else to Chinese.
            assertEquals("[en] 明天开会", translateBody(app, "**明天开会**").getOrThrow())
            assertEquals("[zh-CN] see you soon", translateBody(app, "see you soon").getOrThrow())
            // With the server down, the call gives a failed Result whose message is not blank,
            // rather than throwing.
            server.stop(0, 500)
            assertTrue(translateBody(app, "see you soon").exceptionOrNull()?.message.orEmpty().isNotBlank())
        } finally {
            server.stop(0, 500)
            // Cleared so later tests in this JVM don't call this port.
            System.clearProperty("kage.translate")
        }
    }
}
