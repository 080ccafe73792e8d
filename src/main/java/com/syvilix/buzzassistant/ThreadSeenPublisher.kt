package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import com.syvilix.buzzassistant.nostr.Nip44
import kotlinx.coroutines.delay
import org.json.JSONObject

internal class ThreadSeenPublisher(private val relay: RelayClient) {
    /** Let the reads-state land first, then encrypt the capped seen-map
     *  to ourselves and replace the stored event. */
    suspend fun publish() {
        // The fixed three-second pause runs before the reads wait, so every publish takes at least
        // that long.
        delay(3_000)
        relay.awaitReads()
        // Keeps at most THREAD_SEEN_MAX entries, so the encrypted content stays bounded.
        val seen = Threads.capSeen(relay._threadSeen.value, RelayClient.THREAD_SEEN_MAX)
        val blob = JSONObject(seen).toString()
        val event = Event.sign(
            keys = relay.keys, kind = 30078,
            tags = listOf(listOf("d", RelayClient.THREAD_SEEN_D)),
            content = Nip44.encrypt(blob, relay.keys.conversationKey(relay.keys.pubkeyHex))
        )
        relay.publish(event)
    }
}
