/*
 * Runs one exchange end to end against a local host server and an agent host with a single
 * assistant, Echo. A message to Echo must get the 👀 reaction, appear in a live turn, and be
 * answered, and that turn must then be marked done. A second message's turn must end when stopTurn
 * is called. The order of setup matters: create and join the company, join the agent host with an
 * admin invite, and point Company.current at this relay, all before the RelayClient starts. The
 * finally block stops the client, the agent host and the server, and restores Company.current.
 */
package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Keys
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.AgentHost
import stubs.Relay
import stubs.hostServer
import java.io.File
import java.net.ServerSocket

/** Working with an assistant: what the program reads back from the agent host after a message. */
class AgentTurnTest {
    @Test
    fun `a message to an assistant is seen, worked in a live turn and answered, and Stop ends a turn`(@TempDir dir: File) = runBlocking {
        // Switched on so loopback addresses without TLS are accepted.
        KageLogin.testBuild = true
        // Finds a free port by opening and closing a socket; the server binds that port
        // afterwards.
        val port = ServerSocket(0).use { it.localPort }
        val at = "127.0.0.1:$port"
        val relay = Relay(File(dir, "host"))
        val ownerInvite = relay.createCompany()
        val server = hostServer(relay, "127.0.0.1", port).start(wait = false)
        val api = KageApi(OkHttpClient())
        val me = Keys()
        api.join(KageInvite(at, ownerInvite, tls = false), me)
        val host = AgentHost(at, File(dir, "agents"), listOf("Echo"), "TEST-PC", stepMs = 400)
        host.start("http://$at/invite/" + relay.mintInvite("admin"))
        val echo = host.agents.single().second.pubkeyHex
        val channel = api.mainChannel("http://$at", me)
        val company = Company.current
        // Company.current is global, so it is set before the client starts and put back in
        // finally.
        Company.current = Company("Test", at, channel, me.pubkeyHex, office = false, tls = false)
        val client = RelayClient(me, OkHttpClient())
        client.watchLive(true)
        client.start()
        try {
            withTimeout(20_000) {
                // Subscribed once the channel roster is in; the assistant once its profile is out.
                client.members.first { me.pubkeyHex in it }
                client.agentProfiles.first { echo in it }
                val asked = Event.sign(me, 9, listOf(listOf("h", channel), listOf("p", echo)), "@Echo how many words is this")
                assertTrue(client.publish(asked).first)
                // Echo's 👀 reaction on this exact event is how the program sees the message was
                // read.
                client.reactions.first { r -> r.values.any { it.target == asked.id && it.pubkey == echo && it.emoji == "👀" } }
                client.live.first { s -> s.turns.any { it.agent == echo && asked.id in it.ids } }
                val reply = client.messages.first { m -> m.any { it.pubkey == echo } }.first { it.pubkey == echo }
                // doneFor ties the finished turn to the reply message.
                client.live.first { s -> s.doneFor(echo, reply) != null }

                val second = Event.sign(me, 9, listOf(listOf("h", channel), listOf("p", echo)), "@Echo never mind")
                assertTrue(client.publish(second).first)
                // Waits until the second turn is running, with endedAt still null, before asking
                // it to stop.
                client.live.first { s -> s.turns.any { it.agent == echo && second.id in it.ids && it.endedAt == null } }
                assertEquals(zhEn("已经叫 TA 停下来了", "Told them to stop"), client.stopTurn(echo, channel))
                client.live.first { s -> s.turns.any { it.agent == echo && second.id in it.ids && it.endedAt != null } }
            }
            // Checked after the timeout block: the stopped turn must not have produced an Echo
            // message with these words.
            assertTrue(client.messages.value.none { it.pubkey == echo && "never mind" in it.content })
        } finally {
            client.wanted = false
            host.stop()
            server.stop(100, 1000)
            Company.current = company
        }
    }
}
