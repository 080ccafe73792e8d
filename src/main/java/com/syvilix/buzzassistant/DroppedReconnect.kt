/*
 * Waits waitMillis, then opens the relay only if it is still wanted and has no socket.
 */
package com.syvilix.buzzassistant

import kotlinx.coroutines.delay

internal class DroppedReconnect(private val waitMillis: Long, private val relay: RelayClient) {
    suspend fun run() {
        delay(waitMillis)
        synchronized(relay.lock) { if (relay.wanted && relay.ws == null) relay.open() }
    }
}
