package com.syvilix.buzzassistant

import kotlinx.coroutines.flow.FlowCollector
import okhttp3.WebSocket

internal class UsageCollector(private val relay: RelayClient) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // Active signer changed: ask for its usage stats while connected.
        val socket = synchronized(relay.lock) { relay.ws } ?: return
        // Even with a socket present, nothing is sent unless the status reads CONNECTED.
        if (relay._status.value != RelayStatus.CONNECTED) return
        relay.askUsage(socket)
    }
}
