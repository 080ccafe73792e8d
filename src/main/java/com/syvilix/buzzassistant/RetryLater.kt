package com.syvilix.buzzassistant

import com.syvilix.buzzassistant.nostr.Event
import kotlinx.coroutines.delay
import okhttp3.WebSocket

// After the wait, re-sends the REQ for a subscription, but only if the socket is
// still the current one and the subscription's filters are unchanged.
internal suspend fun retryLater(wait: Long, client: RelayClient, sub: String, socket: WebSocket, filters: String) {
  delay(wait)
  // Cleared before the checks, so a retry can be scheduled again even when this one sends nothing.
  client.retryPending.remove(sub)
  val current = synchronized(client.lock) { client.ws }
  // Identity check skips stale sockets; equal filters mean the subscription wasn't replaced.
  if (current === socket && client.lastReq[sub] == filters) {
    socket.send("""["REQ",${Event.q(sub)},$filters]""")
  }
}
