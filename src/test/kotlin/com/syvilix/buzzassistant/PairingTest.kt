/*
 * Runs a full pairing between a scripted phone and a PairingSession through a relay host on a free
 * loopback port. Both sides must show the same comparison code. After the user confirms, the
 * session fails because the key it receives isn't the owner's, so the store callback never runs.
 */
package com.syvilix.buzzassistant

import java.net.ServerSocket
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import stubs.Phone
import stubs.Relay
import stubs.hostServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PairingTest {
    @Test
    fun phoneAndComputerShowOneCodeAndAKeyNotTheOwnersIsRefused() = runBlocking {
        // Opening and closing a socket on port 0 picks a free port for the host to bind.
        val port = ServerSocket(0).use { it.localPort }
        val relay = Relay(Files.createTempDirectory("pair").toFile()).apply { open = true }
        val server = hostServer(relay, "127.0.0.1", port).start(wait = false)
        try {
            val phone = Phone("ws://127.0.0.1:$port", confirmMs = 0).apply { start() }
            var stored = false
            // The callback only sets stored, so the test can prove nothing was kept once the key
            // is refused.
            val session = PairingSession(PairingUri.parse(phone.uri), OkHttpClient()) { stored = true }
            session.start()
            // The phone confirms first; the code stays up for the user here to compare.
            val shown = withTimeout(15_000) { session.state.first { it is PairingState.Compare && it.desktopConfirmed } }
            assertEquals(phone.code, (shown as PairingState.Compare).sas)
            session.confirm()
            val failed = withTimeout(15_000) { session.state.first { it is PairingState.Failed } }
            assertEquals(zhEn("收到的不是 Robin 的主 ID，已拒绝", "This isn't Robin's main ID, rejected"), (failed as PairingState.Failed).why)
            assertFalse(stored)
        } finally {
            server.stop(0, 500)
        }
    }
}
